/*
 * Declares a member activity with no behavior beyond BaseActivity.
 */
package com.dorneren.member;

import com.dorneren.app.BaseActivity;

public class MemberFollowActivity extends BaseActivity {
}
