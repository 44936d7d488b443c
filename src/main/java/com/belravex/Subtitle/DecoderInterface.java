/*
 * Each subtitle format gets one implementation, which turns a whole stream into its list of cues
 * in a single call.
 */
package com.belravex.Subtitle;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * Decodes a subtitle stream into cues sorted by time; null when none is found.
 */
interface DecoderInterface {
	ArrayList<TextItem> decodeText(InputStream inputStream);
}
