/*
 * Callback receiving a View when a menu is created.
 */
package com.talbetec.base;

import android.view.View;

public interface CreateMenuInterface {

	void onMenuCreate(View showBtn);

}
