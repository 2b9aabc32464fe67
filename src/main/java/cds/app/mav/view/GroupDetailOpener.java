/*
 * Callback that lets the tab bar open a group detail screen.
 */
package cds.app.mav.view;

public interface GroupDetailOpener {
	public void openGroupDetail();
}
