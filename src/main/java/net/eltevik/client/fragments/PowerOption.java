package net.eltevik.client.fragments;

/**
 * Holder for one power menu choice: icon resource id, label and action id. All three are set in
 * the constructor, and there are no setters.
 */
class PowerOption {

	/**
	 * Image resource id.
	 */
	int mImgResourceId;

	/**
	 * Option name.
	 */
	String mText;

	/**
	 * Action id.
	 */
	int mActionId;

	/**
	 * Constructor.
	 * 
	 * @param imgResId
	 *            Image resource ID.
	 * @param text
	 *            Choice option name.
	 * @param actionId
	 *            Action ID.
	 */
	public PowerOption(int imgResId, String text, int actionId) {

		mImgResourceId = imgResId;
		mText = text;
		mActionId = actionId;
	}

	public int getImgResourceId() {
		return mImgResourceId;
	}

	public String getText() {
		return mText;
	}

	public int getActionId() {
		return mActionId;
	}
}
