/*
 * Gives the CalDAV screens their resource ids in nested classes, one per resource type. Each
 * constant holds the value of the R field of the same name and type.
 */
package org.dmfs.caldav.lib;

/**
 * The resource ids the CalDAV screens use, taken from {@link R} under the same names.
 */
public final class AppResources
{

	/**
	 * String resources.
	 */
	public static final class StringResources
	{
		/**
		 * Each entry takes the id from R.string under the same name; renaming a string resource
		 * means changing both sides of its line.
		 */
		public static final int account_created = R.string.account_created;
		public static final int account_name_auto_domain = R.string.account_name_auto_domain;
		public static final int account_name_finish = R.string.account_name_finish;
		public static final int account_setup_sign_up = R.string.account_setup_sign_up;
		public static final int account_type = R.string.account_type;
		public static final int app_name = R.string.app_name;
		public static final int attachment_size_bytes = R.string.attachment_size_bytes;
		public static final int attachment_size_kbytes = R.string.attachment_size_kbytes;
		public static final int attachment_size_mbytes = R.string.attachment_size_mbytes;
		public static final int authorization_failed = R.string.authorization_failed;
		public static final int authorization_failed_with_error = R.string.authorization_failed_with_error;
		public static final int auto_account_name = R.string.auto_account_name;
		public static final int back = R.string.back;
		public static final int create_account_message = R.string.create_account_message;
		public static final int default_convergence_workaround = R.string.default_convergence_workaround;
		public static final int default_enable_push = R.string.default_enable_push;
		public static final int default_proxy_type = R.string.default_proxy_type;
		public static final int default_socket_timeout = R.string.default_socket_timeout;
		public static final int default_sync_interval = R.string.default_sync_interval;
		public static final int default_sync_interval_subscriptions = R.string.default_sync_interval_subscriptions;
		public static final int default_user_agent = R.string.default_user_agent;
		public static final int dismiss = R.string.dismiss;
		public static final int dlg_account_exists = R.string.dlg_account_exists;
		public static final int dlg_account_name_apostrophe = R.string.dlg_account_name_apostrophe;
		public static final int dlg_account_name_empty = R.string.dlg_account_name_empty;
		public static final int dlg_account_rw_warn = R.string.dlg_account_rw_warn;
		public static final int dlg_caldav_error = R.string.dlg_caldav_error;
		public static final int dlg_error = R.string.dlg_error;
		public static final int dlg_invalid_address = R.string.dlg_invalid_address;
		public static final int dlg_login_error = R.string.dlg_login_error;
		public static final int dlg_login_error_icloud = R.string.dlg_login_error_icloud;
		public static final int dlg_network_error = R.string.dlg_network_error;
		public static final int dlg_ssl_error = R.string.dlg_ssl_error;
		public static final int dlg_wait_for_verification = R.string.dlg_wait_for_verification;
		public static final int dlg_warning = R.string.dlg_warning;
		public static final int error_could_not_find_server_name = R.string.error_could_not_find_server_name;
		public static final int error_invalid_address = R.string.error_invalid_address;
		public static final int login_title_generic = R.string.login_title_generic;
		public static final int long_term_default_sync_interval = R.string.long_term_default_sync_interval;
		public static final int long_term_sync_range_future_default = R.string.long_term_sync_range_future_default;
		public static final int long_term_sync_range_past_default = R.string.long_term_sync_range_past_default;
		public static final int need_help = R.string.need_help;
		public static final int next = R.string.next;
		public static final int next_step_action_edit_account_settings = R.string.next_step_action_edit_account_settings;
		public static final int next_step_action_install_task_app = R.string.next_step_action_install_task_app;
		public static final int next_step_description_edit_account_settings = R.string.next_step_description_edit_account_settings;
		public static final int next_step_message_calendar_selection = R.string.next_step_message_calendar_selection;
		public static final int next_step_title_calendar_selection = R.string.next_step_title_calendar_selection;
		public static final int next_step_title_edit_account_settings = R.string.next_step_title_edit_account_settings;
		public static final int next_step_title_install_task_app = R.string.next_step_title_install_task_app;
		public static final int next_steps_congrats = R.string.next_steps_congrats;
		public static final int next_steps_message = R.string.next_steps_message;
		public static final int select_calendar = R.string.select_calendar;
		public static final int show_log = R.string.show_log;
		public static final int ssl_client_certificate_none = R.string.ssl_client_certificate_none;
		public static final int ssl_issuer = R.string.ssl_issuer;
		public static final int ssl_sha1_fingerprint = R.string.ssl_sha1_fingerprint;
		public static final int ssl_subject = R.string.ssl_subject;
		public static final int subscriptions = R.string.subscriptions;
		public static final int sync_attendees_default = R.string.sync_attendees_default;
		public static final int sync_calendar_colors_and_names_default = R.string.sync_calendar_colors_and_names_default;
		public static final int sync_calendars = R.string.sync_calendars;
		public static final int sync_range_future_default = R.string.sync_range_future_default;
		public static final int sync_range_past_default = R.string.sync_range_past_default;
		public static final int task_app_info_message = R.string.task_app_info_message;
		public static final int task_app_uri = R.string.task_app_uri;
		public static final int trusted_cert = R.string.trusted_cert;
		public static final int wizard_check_header = R.string.wizard_check_header;
		public static final int wizard_preemptive_auth = R.string.wizard_preemptive_auth;
		public static final int wizard_select_all_calendars = R.string.wizard_select_all_calendars;
	}

	/**
	 * View ids.
	 */
	public static final class IdResources
	{
		/**
		 * The same holds for R.id here. Names such as authenticate also appear in LayoutResources
		 * with a different resource type, so the nested class decides which id is meant.
		 */
		public static final int about = R.id.about;
		public static final int account_name = R.id.account_name;
		public static final int account_setup_options = R.id.account_setup_options;
		public static final int authenticate = R.id.authenticate;
		public static final int btn_need_help = R.id.btn_need_help;
		public static final int btn_settings = R.id.btn_settings;
		public static final int btn_sign_up = R.id.btn_sign_up;
		public static final int client_certificate_header = R.id.client_certificate_header;
		public static final int message = R.id.message;
		public static final int ok_button = R.id.ok_button;
		public static final int password_edit = R.id.password_edit;
		public static final int password_title = R.id.password_title;
		public static final int privacy_policy = R.id.privacy_policy;
		public static final int read_only = R.id.read_only;
		public static final int remove_client_cert_button = R.id.remove_client_cert_button;
		public static final int select_client_cert_button = R.id.select_client_cert_button;
		public static final int separate_account = R.id.separate_account;
		public static final int server = R.id.server;
		public static final int server_input_layout = R.id.server_input_layout;
		public static final int server_url = R.id.server_url;
		public static final int server_url_error = R.id.server_url_error;
		public static final int ssl = R.id.ssl;
		public static final int toolbar = R.id.toolbar;
		public static final int username_edit = R.id.username_edit;
		public static final int username_title = R.id.username_title;
	}

	/**
	 * Layouts.
	 */
	public static final class LayoutResources
	{
		/**
		 * These are layout ids from R.layout, used wherever a view is inflated from these layouts.
		 */
		public static final int authenticate = R.layout.authenticate;
		public static final int authenticate_anon = R.layout.authenticate_anon;
		public static final int entity_list_item = R.layout.entity_list_item;
		public static final int get_account_name = R.layout.get_account_name;
		public static final int managed_attachment_list = R.layout.managed_attachment_list;
		public static final int managed_attachment_list_item = R.layout.managed_attachment_list_item;
	}

	/**
	 * Menus.
	 */
	public static final class MenuResources
	{
		/**
		 * The only menu id, taken from R.menu.
		 */
		public static final int account_setup_menu = R.menu.account_setup_menu;
	}

	/**
	 * Drawables.
	 */
	public static final class DrawableResources
	{
		/**
		 * Drawable ids from R.drawable.
		 */
		public static final int ic_32_caldav_sync_white = R.drawable.ic_32_caldav_sync_white;
		public static final int ic_32_opentasks_white = R.drawable.ic_32_opentasks_white;
	}

	/**
	 * XML resources.
	 */
	public static final class xml
	{
		/**
		 * Unlike its sibling classes this one is named in lower case, so callers write
		 * AppResources.xml to reach it.
		 */
		public static final int authenticator_setup_preferences = R.xml.authenticator_setup_preferences;
	}
}
