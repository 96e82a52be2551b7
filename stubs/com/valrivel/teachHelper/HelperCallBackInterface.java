/*
 * Stand-in for com.valrivel.teachHelper.HelperCallBackInterface, part of the maker's link to the
 * teaching-PC program (a device program no registry serves). The answers of the PC side arrive
 * through these calls, on the helper's worker thread.
 */
package com.valrivel.teachHelper;

public interface HelperCallBackInterface {

	/** A call could not reach the PC (not started, or no PC logged in). */
	void InvokeFailNotify();

	/** The page (counted from 1) the PC now shows. */
	void PPTIndexNotify(int pptIndex);

	/** Result of selecting a PC: JSON {"code":0 for success, "message":...}. */
	void loginStatusNotify(String ret);

	/** Result of opening a presentation: JSON {"code","message","count","content":[page images]}. */
	void openPPTRetNotify(String ret);

	/** A PC went away: JSON {"uuid":...}. */
	void serverDeleteNotify(String ret);

	/** Screen size of the PC logged into. */
	void serverDisplayNotify(int x, int y);

	/** A PC answered the search: JSON {"uuid","name","ip"}. */
	void serverFoundNotify(String ret);

	/** Upload progress of a channel: 0..100, or -1 on failure. */
	void uploadFileNotify(int channel, int progress);
}
