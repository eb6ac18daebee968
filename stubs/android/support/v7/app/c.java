// Stand-in for the support library's (obfuscated) alert dialog: c.a builds an android.app.AlertDialog.
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public final class c {
	private c() {
	}

	/** Dialog builder: members as Audio93280 calls them. */
	public static class a {
		private final AlertDialog.Builder builder;

		public a(Context context) {
			builder = new AlertDialog.Builder(context);
		}

		/** Message. */
		public a b(CharSequence message) {
			builder.setMessage(message);
			return this;
		}

		/** Title. */
		public a a(int titleRes) {
			builder.setTitle(titleRes);
			return this;
		}

		/** Content view. */
		public a a(View view) {
			builder.setView(view);
			return this;
		}

		/** OK button. */
		public a a(DialogInterface.OnClickListener listener) {
			builder.setPositiveButton(android.R.string.ok, listener);
			return this;
		}

		/** Cancel button. */
		public a b(DialogInterface.OnClickListener listener) {
			builder.setNegativeButton(android.R.string.cancel, listener);
			return this;
		}

		/** Cancel listener. */
		public a a(DialogInterface.OnCancelListener listener) {
			builder.setOnCancelListener(listener);
			return this;
		}

		/** Creates the dialog. */
		public AlertDialog c() {
			return builder.create();
		}
	}
}
