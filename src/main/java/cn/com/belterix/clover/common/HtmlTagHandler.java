/*
 * Gives ImageTagHandler the common.Html.TagHandler type; its handleTag signature already matches,
 * so the class adds no code of its own.
 */
package cn.com.belterix.clover.common;

import cn.com.belterix.clover.utils.ImageTagHandler;

/**
 * The image tag handler for the app's own Html converter: the same handler as ImageTagHandler
 * (records that an image was seen and makes each image open the gallery when tapped), usable
 * where a common.Html.TagHandler is needed.
 */
public class HtmlTagHandler extends ImageTagHandler implements Html.TagHandler {

	public HtmlTagHandler() {
		super();
	}
}
