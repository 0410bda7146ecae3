package cn.com.belterix.clover.common.listener;

/**
 * Told about each play action on an audio item.
 */
public interface AudioPlayActionListener {

	/**
	 * @param op   the play action code
	 * @param id   id of the item the audio belongs to
	 * @param path local path or URL of the audio
	 */
	void onPlayActionListenner(int op, String id, String path);
}
