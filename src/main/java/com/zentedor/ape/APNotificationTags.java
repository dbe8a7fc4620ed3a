/*
 * Holds only string constants and two int constants, with no logic. Some share a value: TYPE and
 * MEDIA_TYPE are both "type", and VALUE and MEDIA_VALUE are both "value", so the strings alone
 * cannot tell them apart. Six of the keys are marked deprecated.
 */
package com.zentedor.ape;

class APNotificationTags {

    @Deprecated
    static final String ACTION = "action";

    static final String ALERT = "al";
    static final String ARGS = "args";
    static final String BIG_CONTENT = "bc";
    static final String BIG_CONTENT_IMAGE = "bci";
    static final String BIG_CONTENT_TITLE = "bct";
    static final String BUTTON_ATTR = "ba";
    static final String CAPTION = "caption";
    static final String CHOICES = "choices";

    @Deprecated
    static final String CLOSE_PN = "close-pn";
    static final String EXTRA_ATTR = "xa";
    static final String ICON_ID = "iconid";

    static final String IMAGE_INFO = "ia";
    static final String LIGHT = "light";
    static final String MAX_CHOICES = "max-choices";
    static final String MCQ = "mcq";
    static final String MEDIA = "media";
    static final String MEDIA_CONTENT = "mc";
    static final String MEDIA_TYPE = "type";
    static final String MEDIA_VALUE = "value";
    static final String MIN_CHOICES = "min-choices";
    /**
     * -1 differs from DEFAULT_VALUE 0, so "no value" and "default" stay distinguishable.
     */
    static final int NO_VALUE = -1;

    @Deprecated
    static final String NONE = "none";
    static final String NOTIFICATION = "notification";
    static final String NID = "nid";

    @Deprecated
    static final String OPEN_APP = "open-app";

    @Deprecated
    static final String OPEN_URL = "open-url";
    static final String QUESTION = "question";
    static final String SOUND = "sound";

    @Deprecated
    static final String SUBMIT_STATE = "submit-state";
    static final String TEXT = "text";
    static final String TEXT_FORMAT = "tf";
    static final String TITLE = "title";
    static final String TOUCH_ATTR = "ta";
    static final String TYPE = "type";
    static final String VALUE = "value";
    static final String VERSION = "v";
    static final String VIBRATE = "vibrate";
    static final int DEFAULT_VALUE = 0;
}
