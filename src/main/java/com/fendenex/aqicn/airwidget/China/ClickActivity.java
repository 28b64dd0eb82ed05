/*
 * Adds nothing to AppViewActivity, giving it its own class in this package.
 */
package com.fendenex.aqicn.airwidget.China;

import com.fendenex.aqicn.airwidget.views.AppViewActivity;

public class ClickActivity extends AppViewActivity{
	
}
