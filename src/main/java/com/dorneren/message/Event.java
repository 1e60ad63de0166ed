/*
 * Holds the two EventBus event types that the chat screen posts so the conversation lists can add
 * a new conversation or update a draft.
 */
package com.dorneren.message;

/**
 * EventBus events posted by the chat screen for the conversation lists.
 */
public class Event {

	/** A conversation has just been created with targetId. */
	public static class StringEvent {
		private final String targetId;
		private final String appKey;

		/**
		 * targetId is the IM username, and appKey is the conversation's target app key.
		 */
		public StringEvent(String targetId, String appKey) {
			this.targetId = targetId;
			this.appKey = appKey;
		}

		public String getTargetId() {
			return targetId;
		}

		public String getAppKey() {
			return appKey;
		}
	}

	/**
	 * The unsent text left in a single conversation's input ("" when none). The chat is always a
	 * single conversation, so getGroupId() is 0.
	 */
	public static class DraftEvent {
		private final String targetId;
		private final String appKey;
		private final String draft;

		/**
		 * An empty draft string is posted when nothing was left unsent.
		 */
		public DraftEvent(String targetId, String appKey, String draft) {
			this.targetId = targetId;
			this.appKey = appKey;
			this.draft = draft;
		}

		public String getTargetId() {
			return targetId;
		}

		public String getAppKey() {
			return appKey;
		}

		public String getDraft() {
			return draft;
		}

		/**
		 * Always returns 0, because these events only describe single conversations.
		 */
		public long getGroupId() {
			return 0;
		}
	}
}
