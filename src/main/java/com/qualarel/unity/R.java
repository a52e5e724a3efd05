package com.qualarel.unity;

public final class R
{
	private R() {}

	public static final class id
	{
		public static int native_share_app_icon = 2131230995;
		public static int native_share_app_name = 2131230996;
		public static int native_share_grid_view_holder = 2131230997;

		private id() {}
	}

	public static final class layout
	{
		public static int native_share_custom_dialog_holder = 2131427389;
		public static int native_share_grid_element = 2131427390;
		public static int native_share_grid_view = 2131427391;

		private layout() {}
	}

	public static final class style
	{
		public static int Theme_NativeShareTransparent = 2131755290;

		private style() {}
	}
}
