/*
 * Extends the Smack XHTML extension so it can carry Image and Audio items and write them as XML.
 * Each list is created on the first add. toXML writes the element with its namespace, then every
 * image, then every audio, using each item's own toXML. XHTMLExtensionProvider fills this object
 * while parsing.
 */
package com.telvevex.supercanteen.module.xmpp.extension.provider;

import android.provider.MediaStore;

import com.telvevex.supercanteen.module.xmpp.extension.Audio;
import com.telvevex.supercanteen.module.xmpp.extension.Image;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.jivesoftware.smackx.packet.XHTMLExtension;

public class OtalkXHTMLExtension extends XHTMLExtension {
	private Collection<Image> mImages;
	private Collection<Audio> mAudios;

	public final void addImage(Image image) {
		if (null == mImages) {
			mImages = new ArrayList<Image>(2);
		}

		mImages.add(image);
	}

	public final void addVideo(MediaStore.Video video) {
	}

	public final void addAudio(Audio audio) {
		if (null == mAudios) {
			mAudios = new ArrayList<Audio>(2);
		}

		mAudios.add(audio);
	}

	/**
	 * Precondition: addImage has been called at least once, because the list is created only
	 * there, so check hasImage first. The same holds for getAudios with addAudio.
	 */
	public final Iterator<Image> getImages() {
		return mImages.iterator();
	}

	public final Iterator<Audio> getAudios() {
		return mAudios.iterator();
	}

	public final boolean hasImage() {
		return ((mImages != null) && (!mImages.isEmpty()));
	}

	public final boolean hasAudio() {
		return ((mAudios != null) && (!mAudios.isEmpty()));
	}

	public final boolean hasVideo() {
		return false;
	}

	@Override
	public String toXML() {
		StringBuilder buf = new StringBuilder();
		buf.append("<").append(getElementName()).append(" xmlns=\"")
				.append(getNamespace()).append("\">");
		// The has checks keep toXML away from lists that were never created. With no items, the
		// output is just the empty element with its namespace.
		if (hasImage()) {
			Iterator<Image> iter = getImages();
			while (iter != null && iter.hasNext()) {
				Image image = iter.next();
				buf.append(image.toXML());
			}
		}
		
		if (hasAudio()) {
			Iterator<Audio> iter = getAudios();
			while (iter != null && iter.hasNext()) {
				Audio audio = iter.next();
				buf.append(audio.toXML());
			}
		}
		buf.append("</").append(getElementName()).append(">");
		return buf.toString();
	}
	
}
