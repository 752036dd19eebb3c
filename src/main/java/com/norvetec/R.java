package com.norvetec;

public final class R
{
    public static final class anim
    {
        public static final int store_enter_animation = 2130968580;
        public static final int store_exit_animation = 2130968581;
    }

    public static final class id
    {
        public static final int browser_popup_close_button = 2131492907;
        public static final int browser_popup_web_view = 2131492906;
        public static final int feedback_cancel_button = 2131493071;
        public static final int feedback_free_text = 2131493069;
        public static final int feedback_option_1 = 2131493067;
        public static final int feedback_option_2 = 2131493068;
        public static final int feedback_send_button = 2131493070;
        public static final int product_list = 2131493170;
        public static final int product_list_item_image = 2131493171;
        public static final int product_list_item_price = 2131493173;
        public static final int product_list_item_price_discount = 2131493174;
        public static final int product_list_item_title = 2131493172;
        public static final int product_purchase_address = 2131493183;
        public static final int product_purchase_city = 2131493186;
        public static final int product_purchase_country = 2131493185;
        public static final int product_purchase_email_address = 2131493182;
        public static final int product_purchase_form_layout = 2131493179;
        public static final int product_purchase_full_name = 2131493180;
        public static final int product_purchase_image = 2131493175;
        public static final int product_purchase_license = 2131493188;
        public static final int product_purchase_logo = 2131493189;
        public static final int product_purchase_phone_number = 2131493181;
        public static final int product_purchase_postal_code = 2131493187;
        public static final int product_purchase_price = 2131493177;
        public static final int product_purchase_price_discount = 2131493178;
        public static final int product_purchase_state = 2131493184;
        public static final int product_purchase_title = 2131493176;
        public static final int title_bar_back_button = 2131493215;
        public static final int title_bar_buy_button = 2131493217;
        public static final int title_bar_title = 2131493216;
    }

    public static final class layout
    {
        public static final int browser_popup_dialog = 2130903041;
        public static final int browser_popup_dialog_landscape = 2130903042;
        public static final int feedback_dialog = 2130903053;
        public static final int product_list = 2130903058;
        public static final int product_list_item = 2130903059;
        public static final int product_purchase_form = 2130903060;
    }

    public static final class string
    {
        public static final int button_ok = 2131165197;
        public static final int completing_purchase = 2131165194;
        public static final int error_invalid_email = 2131165207;
        public static final int error_invalid_postal_code = 2131165208;
        public static final int error_mandatory_field = 2131165206;
        public static final int failed_completing_purchase = 2131165195;
        public static final int failed_loading_shop = 2131165187;
        public static final int loading_shop = 2131165185;
        public static final int purchase_complete_successfully = 2131165196;
        public static final int purchase_license_text = 2131165192;
        public static final int still_loading_shop = 2131165186;
    }

    public static final class styleable
    {
        public static final int[] ProductImageView = {2130771968};
    }
}
