/*
 * Resolves the parent account name, using the cached parent_account preference first and otherwise
 * deriving it from the current user.
 */
package com.ralnodor.hdketang.contact;

import android.content.Context;

import com.ralnodor.hdketang.database.FriendDao;
import com.ralnodor.hdketang.entity.Friend;
import com.ralnodor.hdketang.entity.User;
import com.ralnodor.hdketang.util.DateUtil2;
import com.ralnodor.hdketang.util.PrefUtil;
import com.ralnodor.hdketang.util.UserDbUtil;

public class ParentAccountProvider {
	private Context context;

	public ParentAccountProvider(Context context) {
		this.context = context;
	}

	public String getParentAccount() {
		String parentAccount = PrefUtil.getStringOrDefault(context,
				"parent_account", "");
		if (DateUtil2.isEmpty(parentAccount)) {
			FriendDao dao = new FriendDao();
			User currentUser = UserDbUtil.getCurrentUser(context);
			// A student's parent is looked up locally by the child's register name and cached only
			// when found, so a miss returns the empty string and is looked up again next call;
			// other users get their own register name, which is never cached.
			if (currentUser.isStudent()) {
				Friend parent = dao
						.getLocalFriendByChildrenAccount(currentUser
								.getRegisterName());
				if (parent != null) {
					parentAccount = parent.getRegisterName();
					PrefUtil.putString(context, "parent_account", parentAccount);
				}
			} else {
				parentAccount = currentUser.getRegisterName();
			}
		}
		return parentAccount;
	}
}
