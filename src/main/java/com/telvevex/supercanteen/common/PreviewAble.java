package com.telvevex.supercanteen.common;

/**
 * Image source plus thumbnail for previews, ordered by index().
 */
public interface PreviewAble {
	/**
	 * the image source, may be http uri or local
	 * @return
	 */
	public abstract String uri();

	/**
	 * the corresponding thumbnail image src 
	 * @return
	 */
	public abstract String thumbnailUri();

	/**
	 * the index of position, used to sort
	 * @return
	 */
	public abstract int index();
}
