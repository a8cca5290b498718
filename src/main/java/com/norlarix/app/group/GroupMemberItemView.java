/*
 * Card holder whose four-argument bind drops the boolean flag and delegates to the superclass
 * three-argument bind.
 */
package com.norlarix.app.group;

import android.content.Context;

import com.norlarix.app.baseUI.widgets.cards.SetCardHolder;
import com.norlarix.model.Entity;
import com.norlarix.model.SetModel;

public class GroupMemberItemView extends SetCardHolder {

	public void bind(final Context context, final SetModel set, final Entity fromView, final boolean flag) {
		super.bind(context, set, fromView);
	}

	/**
	 * Both superclass constructor arguments are passed as null.
	 */
	protected GroupMemberItemView() {
		super(null, null);
	}
}
