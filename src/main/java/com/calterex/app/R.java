package com.calterex.app;

public final class R {
  private R() {}

  public static final class array {
    public static int video_quality_options = 2130903041;
    public static int video_quality_values = 2130903042;

    private array() {}
  }

  public static final class color {
    public static int black = 2131099681;
    public static int blue = 2131099682;
    public static int dark_gray = 2131099697;
    public static int gray = 2131099752;
    public static int green = 2131099753;
    public static int light_gray = 2131099756;
    public static int purple_200 = 2131100422;
    public static int purple_500 = 2131100423;
    public static int purple_700 = 2131100424;
    public static int red = 2131100425;
    public static int semi_transparent = 2131100432;
    public static int teal_200 = 2131100439;
    public static int teal_700 = 2131100440;
    public static int transparent = 2131100443;
    public static int white = 2131100444;

    private color() {}
  }

  public static final class drawable {
    public static int edittext_background = 2131230854;
    public static int gradient_overlay = 2131230935;
    public static int ic_launcher = 2131230946;
    public static int ic_settings = 2131230955;
    public static int settings_button_bg = 2131231029;

    private drawable() {}
  }

  public static final class id {
    public static int adContainer = 2131361863;
    public static int addSourceLayout = 2131361865;
    public static int add_camera = 2131361866;
    public static int add_media = 2131361867;
    public static int add_rtmp = 2131361868;
    public static int add_srt = 2131361869;
    public static int bottomVideoSourceArea = 2131361894;
    public static int btnCancel = 2131361899;
    public static int btnConfirm = 2131361900;
    public static int btnDelete = 2131361901;
    public static int btnSettings = 2131361902;
    public static int btnStartStop = 2131361903;
    public static int btnStartStreaming = 2131361904;
    public static int btnSwitchCamera = 2131361905;
    public static int cameraPreview = 2131361909;
    public static int camera_preview = 2131361910;
    public static int controlsLayout = 2131361941;
    public static int delete_source = 2131361955;
    public static int etBitrate = 2131361995;
    public static int etBufferDelay = 2131361996;
    public static int etStreamKey = 2131361997;
    public static int etStreamUrl = 2131361998;
    public static int etUrl = 2131361999;
    public static int imageView = 2131362097;
    public static int image_view = 2131362098;
    public static int mainCameraPreview = 2131362121;
    public static int mainFallbackView = 2131362122;
    public static int mainImageView = 2131362123;
    public static int mainPlayerView = 2131362124;
    public static int mainPreviewContainer = 2131362125;
    public static int mainVlcSurfaceView = 2131362126;
    public static int overlay_text = 2131362226;
    public static int playerView = 2131362241;
    public static int previewView = 2131362246;
    public static int rbRtmp = 2131362251;
    public static int rbSrt = 2131362252;
    public static int rgStreamType = 2131362256;
    public static int rvPreviewWindows = 2131362263;
    public static int seekBarHorizontal = 2131362284;
    public static int seekBarProgress = 2131362285;
    public static int seekBarScale = 2131362286;
    public static int seekBarVertical = 2131362287;
    public static int seekBarVolume = 2131362288;
    public static int selectedIndicator = 2131362291;
    public static int spinnerQuality = 2131362311;
    public static int switchLoop = 2131362335;
    public static int switchMute = 2131362336;
    public static int switchOverlay = 2131362337;
    public static int tilBufferDelay = 2131362369;
    public static int tilStreamKey = 2131362370;
    public static int tilUrl = 2131362371;
    public static int tvBatteryLevel = 2131362391;
    public static int tvCurrentTime = 2131362392;
    public static int tvDuration = 2131362393;
    public static int tvHorizontalValue = 2131362394;
    public static int tvPlaceholder = 2131362395;
    public static int tvProgressHint = 2131362396;
    public static int tvScaleValue = 2131362397;
    public static int tvSourceTitle = 2131362398;
    public static int tvStatus = 2131362399;
    public static int tvStreamInfo = 2131362400;
    public static int tvStreamStatus = 2131362401;
    public static int tvStreamingStatus = 2131362402;
    public static int tvTitle = 2131362403;
    public static int tvVerticalValue = 2131362404;
    public static int tvVolumeValue = 2131362405;
    public static int urlInputLayout = 2131362410;
    public static int videoPreviewLayout = 2131362413;
    public static int videoProgressSection = 2131362414;
    public static int vlcSurfaceView = 2131362424;
    public static int volumeIndicator = 2131362425;
    public static int volume_settings = 2131362426;

    private id() {}
  }

  public static final class layout {
    public static int activity_main = 2131558428;
    public static int dialog_image_settings = 2131558445;
    public static int dialog_stream_input = 2131558446;
    public static int dialog_streaming_settings = 2131558447;
    public static int dialog_volume_settings = 2131558448;
    public static int fragment_camera_preview = 2131558459;
    public static int fragment_default = 2131558460;
    public static int fragment_image_viewer = 2131558461;
    public static int fragment_stream = 2131558462;
    public static int item_preview_window = 2131558465;
    public static int item_video_source = 2131558466;

    private layout() {}
  }

  public static final class menu {
    public static int add_source_menu = 2131689472;
    public static int source_settings_menu = 2131689473;

    private menu() {}
  }

  public static final class string {
    public static int add_camera = 2131886107;
    public static int add_media = 2131886108;
    public static int add_rtmp = 2131886109;
    public static int add_rtmp_title = 2131886110;
    public static int add_srt = 2131886111;
    public static int add_srt_title = 2131886112;
    public static int app_name = 2131886114;
    public static int audio_locked = 2131886116;
    public static int battery_level = 2131886117;
    public static int cancel_button = 2131886131;
    public static int cannot_open_link = 2131886132;
    public static int delete_button = 2131886137;
    public static int delete_confirmation_message = 2131886138;
    public static int delete_confirmation_title = 2131886139;
    public static int deleted_source = 2131886140;
    public static int enter_rtmp_url = 2131886141;
    public static int enter_srt_url = 2131886142;
    public static int enter_stream_key = 2131886143;
    public static int error_message = 2131886146;
    public static int error_occurred = 2131886147;
    public static int main_output = 2131886224;
    public static int permission_audio = 2131886314;
    public static int permission_camera = 2131886315;
    public static int permission_storage = 2131886316;
    public static int playback_error = 2131886317;
    public static int preview_window = 2131886318;
    public static int rtmp_source_added = 2131886319;
    public static int rtmp_url = 2131886320;
    public static int select_media = 2131886325;
    public static int selected_source = 2131886326;
    public static int srt_source_added = 2131886329;
    public static int srt_url = 2131886330;
    public static int srt_video_playing = 2131886331;
    public static int start_streaming = 2131886332;
    public static int stop_streaming = 2131886334;
    public static int stream_key = 2131886335;
    public static int streaming_simple = 2131886336;
    public static int streaming_started = 2131886337;
    public static int streaming_status = 2131886338;
    public static int streaming_stopped = 2131886339;

    private string() {}
  }

  public static final class style {
    public static int Theme_CalteRex = 2131952282;
    public static int Theme_CalteRex_Fullscreen = 2131952283;

    private style() {}
  }

  public static final class xml {
    public static int backup_rules = 2132082688;
    public static int data_extraction_rules = 2132082689;

    private xml() {}
  }
}
