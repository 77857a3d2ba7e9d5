package callfilter.app

/**
 * Two-page help on making CallFilter the default phone app (Android 7–9).
 */
class HelpDefaultApp79 : HelpDefaultApp10(R.layout.activity_help_default_app79)
