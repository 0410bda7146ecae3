package cn.com.belterix.clover.common;

/**
 * Events the chat/publish input bar reports to its host screen.
 */
public enum InputAction {
	/** "@" was typed: the host opens a contact chooser. */
	ACTION_AT,
	/**
	 * The finger moved during a hold-to-record; the Boolean argument is true while it is dragged
	 * up into the cancel zone, false while it is back over the button.
	 */
	ACTION_RECORD_MOVE,
	/** The video attachment was chosen. */
	ACTION_UPLOAD_VIDEO,
	/** The document attachment was chosen. */
	ACTION_UPLOAD_DOC
}
