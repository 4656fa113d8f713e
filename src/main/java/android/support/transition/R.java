package android.support.transition;

/**
 * Holds only static final int constants. Java inlines such constants into classes that read them
 * at compile time, so a changed value here reaches only code compiled again against it.
 */
public final class R
{
  public static final class id
  {
    /**
     * Values here run in ascending order, though Java attaches no meaning to that order.
     */
    public static final int action_container = 2131230735;
    public static final int action_divider = 2131230737;
    public static final int action_image = 2131230738;
    public static final int action_text = 2131230746;
    public static final int actions = 2131230747;
    public static final int async = 2131230753;
    public static final int blocking = 2131230757;
    public static final int chronometer = 2131230766;
    public static final int forever = 2131230798;
    public static final int ghost_view = 2131230799;
    public static final int icon = 2131230804;
    public static final int icon_group = 2131230805;
    public static final int info = 2131230809;
    public static final int italic = 2131230810;
    public static final int line1 = 2131230819;
    public static final int line3 = 2131230820;
    public static final int normal = 2131230836;
    public static final int notification_background = 2131230837;
    public static final int notification_main_column = 2131230838;
    public static final int notification_main_column_container = 2131230839;
    public static final int parent_matrix = 2131230843;
    public static final int right_icon = 2131230852;
    public static final int right_side = 2131230853;
    public static final int save_image_matrix = 2131230854;
    public static final int save_non_transition_alpha = 2131230855;
    public static final int save_scale_type = 2131230856;
    public static final int tag_transition_group = 2131230894;
    public static final int tag_unhandled_key_event_manager = 2131230895;
    public static final int tag_unhandled_key_listeners = 2131230896;
    public static final int text = 2131230897;
    public static final int text2 = 2131230898;
    public static final int time = 2131230908;
    public static final int title = 2131230909;
    public static final int transition_current_scene = 2131230916;
    public static final int transition_layout_save = 2131230917;
    public static final int transition_position = 2131230918;
    public static final int transition_scene_layoutid_cache = 2131230919;
    public static final int transition_transform = 2131230920;
  }
}
