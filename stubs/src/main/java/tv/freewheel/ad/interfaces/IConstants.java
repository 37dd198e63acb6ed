// Stand-in for the ad server's client SDK (not served by any registry): the names of its events, keys and errors.
package tv.freewheel.ad.interfaces;

public interface IConstants {
    enum VideoState { PLAYING, PAUSED, COMPLETED }

    enum TimePositionClass { PREROLL, MIDROLL, POSTROLL, PAUSE_MIDROLL, OVERLAY, DISPLAY }

    enum IdType { CUSTOM }

    enum VideoAssetDurationType { EXACT }

    enum VideoAssetAutoPlayType { ATTENDED }

    enum ActivityState { STARTED, RESTARTED, RESUMED, PAUSED, STOPPED }

    enum SlotType { TEMPORAL, NON_TEMPORAL }

    default String EVENT_REQUEST_COMPLETE() { return "requestComplete"; }

    default String EVENT_SLOT_PRELOADED() { return "slotPreloaded"; }

    default String EVENT_SLOT_STARTED() { return "slotStarted"; }

    default String EVENT_SLOT_ENDED() { return "slotEnded"; }

    default String EVENT_AD_PREINIT() { return "adPreInit"; }

    default String EVENT_AD_COMPLETE() { return "adComplete"; }

    default String EVENT_AD_PAUSE() { return "adPause"; }

    default String EVENT_AD_RESUME() { return "adResume"; }

    default String EVENT_AD_CLICK() { return "adClick"; }

    default String INFO_KEY_SUCCESS() { return "success"; }

    default String INFO_KEY_SLOT_CUSTOM_ID() { return "slotCustomId"; }

    default String INFO_KEY_ADINSTANCE() { return "adInstance"; }

    default String ERROR_IO() { return "errorIo"; }

    default String ERROR_TIMEOUT() { return "errorTimeout"; }

    default String ERROR_NULL_ASSET() { return "errorNullAsset"; }

    default String ERROR_ADINSTANCE_UNAVAILABLE() { return "errorAdInstanceUnavailable"; }

    default String ERROR_UNKNOWN() { return "errorUnknown"; }

    default String ERROR_MISSING_PARAMETER() { return "errorMissingParameter"; }

    default String ERROR_NO_AD_AVAILABLE() { return "errorNoAdAvailable"; }

    default String ERROR_PARSE() { return "errorParse"; }

    default String ERROR_INVALID_VALUE() { return "errorInvalidValue"; }

    default String ERROR_NO_RENDERER() { return "errorNoRenderer"; }

    default String ERROR_INVALID_SLOT() { return "errorInvalidSlot"; }

    default String ERROR_UNSUPPORTED_3P_FEATURE() { return "errorUnsupported3pFeature"; }

    default String ERROR_RENDERER_INIT() { return "errorRendererInit"; }

    default String ERROR_3P_COMPONENT() { return "error3pComponent"; }
}
