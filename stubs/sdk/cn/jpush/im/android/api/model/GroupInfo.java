// Stand-in for the JMessage SDK's GroupInfo (cn.jpush.im.android.api.model.GroupInfo): the target info
// of a group conversation or message. The in-process IM service has no group chats, so it makes none.
package cn.jpush.im.android.api.model;

public class GroupInfo {

	private final long groupID;

	public GroupInfo(long groupID) {
		this.groupID = groupID;
	}

	public long getGroupID() {
		return groupID;
	}
}
