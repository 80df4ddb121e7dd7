/*
 * Pairs server method names with drawable icons for extra buttons. getExtraButtonIcon matches
 * names with String.equals, so matching is case-sensitive. For example, "zoomIn" finds ZOOMIN, but
 * "zoomin" gets icon 0.
 */
package net.eltevik.client.utils;

import net.eltevik.client.R;

enum ExtraButtonsIconsEnum {
	    SHUFFLE("shuffle", R.drawable.button_extra_shuffle),
	    REPEAT_ONE("repeatOne", R.drawable.button_extra_repeatone),
	    REPEAT("repeat", R.drawable.button_extra_repeat),
	    FULLSCREEN("fullscreen", R.drawable.button_extra_fullscreen),
	    CLEARPLAYLIST("playlistClear", R.drawable.button_extra_clearplaylist),
	    NEXT_AUDIO("nextAudio", R.drawable.button_extra_nextaudio),
	    NEXT_SUBTITLES("nextSubtitle", R.drawable.button_extra_nextsubtitles),
	    CLEAR_SUBTITLES("showSubtitle", R.drawable.button_extra_clearsubtitles),
	    ZOOMIN("zoomIn", R.drawable.button_extra_zoomin),	
	    ZOOMOUT("zoomOut", R.drawable.button_extra_zoomout),	
	    INFO("info", R.drawable.button_extra_info),
	    HOME("home", R.drawable.button_extra_home)
	    ;

	    private final String methodName;
	    private final int iconId;

	    /**
	     * methodName must equal the name the server reports. iconId is a drawable resource id.
	     */
	    ExtraButtonsIconsEnum (String methodName, int iconId) {
	        this.methodName = methodName;
	        this.iconId = iconId;
	    }

	    public String methodName() {
	        return methodName;
	    }

	    public int iconId() {
	        return iconId;
	    }
	}
