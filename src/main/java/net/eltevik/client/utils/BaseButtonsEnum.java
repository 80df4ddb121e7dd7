/*
 * Lists every built-in remote-control command, pairing the view id of its on-screen button with
 * the string resource holding the method name sent for it. ButtonMethodConversionUtils turns each
 * entry into an ExtraButtonModel in declaration order. Those names also keep server methods that
 * are already built in out of the extra-button list.
 */
package net.eltevik.client.utils;

import net.eltevik.client.R;

enum BaseButtonsEnum {
    EXIT(R.id.button_off, R.string.method_exit),
    UP(R.id.button_up, R.string.method_up),
    MUTE(R.id.button_mute, R.string.method_mute),
    LEFT(R.id.button_left, R.string.method_left),
    OK(R.id.button_ok, R.string.method_ok),
    RIGHT(R.id.button_right, R.string.method_right),
    MENU(R.id.button_menu, R.string.method_menu),
    DOWN(R.id.button_down, R.string.method_down),
    BACK(R.id.button_back, R.string.method_back),
    FABCKWARD(R.id.button_fast_backward, R.string.method_fast_backward),
    PLAY(R.id.button_play, R.string.method_play),
    FFORWARD(R.id.button_fast_forward, R.string.method_fast_forward),
    BACKWARD(R.id.button_backward, R.string.method_backward),
    STOP(R.id.button_stop, R.string.method_stop),
    FORWARD(R.id.button_forward, R.string.method_forward),
    /**
     * From here on, entries use 0 as their view id because they have no button of their own. Since
     * base buttons are searched in declaration order, getMethodString(0) returns the method name
     * for VOLUMEUP, the first of them.
     */
    VOLUMEUP(0, R.string.method_volumeUp),
    VOLUMEDOWN(0, R.string.method_volumeDown),
    METADATA(0, R.string.method_getMetadata),
    METHODLIST(0, R.string.method_getMethodList),
    PLUGINLIST(0, R.string.method_getPluginList),
    PLAYLIST(0, R.string.method_getPlaylistItems),
    PLAYLISTREMOVEITEM(0, R.string.method_playlistRemoveItem),
    PLAYITEM(0, R.string.method_playItemFromPlaylist),
    GETLAYLIST(0, R.string.method_getPlaylist),
    GETMEDIA(0, R.string.method_getMediaList),
    GETFILES(0, R.string.method_getFilesList),
    ADDFILETOPLAYLIST(0, R.string.method_fileAddToPlaylist),
    BROWSERPLAYITEM(0, R.string.method_browserPlayItem),
    MEDIAPLAYITEM(0, R.string.method_mediaPlayItem),
    PLAYERSEEK(0, R.string.method_playerSeek),
    PLAYERGETPOSITION(0, R.string.method_playerGetPosition),
    POWERSHUTDOWN(0, R.string.method_power_shutdown),
    POWERHIBERNATE(0, R.string.method_power_hibernate),
    POWERSUSPEND(0, R.string.method_power_suspend),
    POWERREBOOT(0, R.string.method_power_reboot),
    KEYBOARDINPUT(0, R.string.method_keyboardInput),
    ;

    /**
     * buttonViewId is a layout view id, or 0. methodNameId is a string resource id, not the name
     * itself, and must be resolved through a Context.
     */
    private final int buttonViewId;
    private final int methodNameId;

    BaseButtonsEnum(int buttonId, int returnMethodName) {
        buttonViewId = buttonId;
        methodNameId = returnMethodName;
    }

    public int buttonViewId() {
        return buttonViewId;
    }

    public int methodNameId() {
        return methodNameId;
    }
}
