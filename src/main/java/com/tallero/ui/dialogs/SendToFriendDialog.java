/*
 * Asks for a phone number, prefilled with the string passed to newInstance, and reports to the
 * host activity's handler registered under this dialog's tag. OK posts code 2 with the typed text.
 * The neutral button hands off to a retained, headless ContactPickerFragment that starts the
 * system contact picker and later posts code 3 with a ContactInfo, or code 4 on failure, to that
 * same handler. The picker lives in a fragment of its own because the dialog is dismissed right
 * after launching it, yet the result must still arrive.
 */
package com.tallero.ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.InputType;
import android.widget.EditText;

import app.ui.chrome.DialogViews;
import app.util.IntentFactory;
import com.tallero.main.ContactInfo;
import com.tallero.main.R;
import com.tallero.ui.activities.HostActivity;

public class SendToFriendDialog extends DialogFragment
{
	public static SendToFriendDialog newInstance(String idList)
	{
		Bundle bundle = new Bundle();
		bundle.putString("087 9ihoi", idList);
		SendToFriendDialog fragment = new SendToFriendDialog();
		fragment.setArguments(bundle);
		return fragment;
	}
	
	/**
	 * Assigned in onCreateDialog before restoreState runs; SendClickListener and
	 * onSaveInstanceState read it.
	 */
	EditText input;
	
	// Saved state wins over the initial argument; the argument puts the cursor at the end
	private static void restoreState(EditText editText,
		@Nullable Bundle savedInstanceState, @Nullable Bundle args)
	{
		String value = null;
		int start = 0, end = 0;
		if (savedInstanceState != null)
		{
			// The text uses the same key as the argument, so the saved entry and the initial value
			// share one key.
			value = savedInstanceState.getString("087 9ihoi");
			start = savedInstanceState.getInt("90t oh");
			end = savedInstanceState.getInt("094ogklj h");
		}
		else if (args != null)
		{
			value = args.getString("087 9ihoi");
			// An argument of "12" gives start = end = 2, which puts the cursor after the last
			// character.
			start = (value != null) ? value.length() : 0;
			end = start;
		}
		if (value != null)
		{
			editText.setText(value);
			editText.setSelection(start, end);
		}
	}
	
	@NonNull
	@Override public Dialog onCreateDialog(@Nullable Bundle savedInstanceState)
	{
		Context context = getContext();
		AlertDialog.Builder adb = new AlertDialog.Builder(context);
		adb.setTitle(R.string.menu_send2friend);
		adb.setMessage(R.string.devicelist_dialog_senddevicedata);
		EditText editText = new EditText(context);
		editText.setInputType(InputType.TYPE_CLASS_PHONE);
		this.input = editText;
		restoreState(editText, savedInstanceState, getArguments());
		DialogViews.addPaddedView(adb, editText);
		adb.setPositiveButton(R.string.menu_ok, new SendClickListener(this));
		adb.setNeutralButton(R.string.deviceedit_menu_pickcontact, new PickContactListener(this));
		adb.setNegativeButton(R.string.menu_cancel, null);
		return adb.create();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putString("087 9ihoi", input.getText().toString());
		int start = input.getSelectionStart();
		int end = input.getSelectionEnd();
		outState.putInt("90t oh", start);
		outState.putInt("094ogklj h", end);
	}
	
	/**
	 * Reuses a picker already registered under the fixed fragment tag, for example one retained
	 * across a rotation, so a pending result still finds it; otherwise it attaches a new picker
	 * owned by ownerTag. Returns null when the dialog has no activity.
	 */
	final ContactPickerFragment findOrCreateFragment(String ownerTag)
	{
		FragmentActivity activity = getActivity();
		FragmentManager fm = (activity != null) ? activity.getSupportFragmentManager() : null;
		if (fm == null)
			return null;
		ContactPickerFragment fragment = (ContactPickerFragment)fm.findFragmentByTag("05789 ghoy1 3oy");
		return (fragment == null)
			? ContactPickerFragment.attach(ownerTag, fm, "05789 ghoy1 3oy")
			: fragment;
	}
	
	final void deliverText(String text)
	{
		try
		{
			final HostActivity activity = (HostActivity)getActivity();
			final Handler host = (activity != null) ? activity.getDialogHandler(getTag()) : null;
			if (host != null)
				Message.obtain(host, 2, text).sendToTarget();
		}
		catch (ClassCastException ignored) {}
	}
	
	// Headless retained fragment that picks a contact and reports it to the owning dialog's handler
	public static class ContactPickerFragment
		extends Fragment
		implements Runnable
	{
		/**
		 * The add is committed asynchronously, so the fragment is not yet attached when this
		 * returns; runOnCommit makes run() execute once the transaction has been applied.
		 */
		public static ContactPickerFragment attach(String ownerTag,
			FragmentManager fm, String tag)
		{
			Bundle arg = new Bundle();
			arg.putString("oighlgi ", ownerTag);
			ContactPickerFragment fragment = new ContactPickerFragment();
			fragment.setArguments(arg);
			FragmentTransaction transaction = fm.beginTransaction();
			transaction.add(fragment, tag);
			transaction.runOnCommit(fragment);
			transaction.commit();
			return fragment;
		}
		
		private String ownerTag;
		/**
		 * Set when launchPicker is called before the fragment is attached, so that run() starts
		 * the picker after the commit.
		 */
		private boolean launchPending;
		
		public ContactPickerFragment()
		{
			// Retained so that the instance and its fields survive activity recreation while the
			// picker activity is in front.
			setRetainInstance(true);
		}
		
		/**
		 * Posts what, with the contact as the message object, to the handler registered for the
		 * owning dialog's tag rather than this fragment's own tag.
		 */
		private void deliverResult(int what, @Nullable ContactInfo contact)
		{
			try
			{
				final HostActivity activity = (HostActivity)getActivity();
				// Restored from saved state, the fragment never ran run(); its arguments keep the tag.
				if (ownerTag == null && getArguments() != null)
					ownerTag = getArguments().getString("oighlgi ");
				final Handler host = (activity != null) ? activity.getDialogHandler(ownerTag) : null;
				if (host != null)
					Message.obtain(host, what, contact).sendToTarget();
			}
			catch (ClassCastException ignored) {}
		}
		
		// Before the fragment is attached the launch is deferred until run() is called on commit
		public void launchPicker()
		{
			try
			{
				// startActivityForResult throws IllegalStateException when the fragment is not yet
				// attached to an activity; the catch marks the launch as pending instead.
				startActivityForResult(IntentFactory.createPickContactIntent(), 154, null);
				launchPending = false;
			}
			catch (IllegalStateException e) { launchPending = true; }
		}
		
		@Override
		public void onActivityResult(int requestCode, int resultCode,
		                             @Nullable Intent data)
		{
			super.onActivityResult(requestCode, resultCode, data);
			// Only request 154 belongs to this fragment's picker; other request codes are ignored
			// here.
			if (requestCode == 154)
			{
				boolean success = false;
				// A cancelled pick, missing data, no context, or a contact that cannot be read
				// from the returned URI all end in code 4 with no contact.
				if (resultCode == Activity.RESULT_OK && data != null)
				{
					Context context = getContext();
					ContentResolver cr = (context != null) ? context.getContentResolver() : null;
					if (cr != null)
					{
						ContactInfo contact = ContactInfo.fromContactUri(cr, data.getData());
						if (contact != null)
						{
							deliverResult(3, contact);
							success = true;
						}
					}
				}
				if (!success)
					deliverResult(4, null);
			}
		}
		
		@Override public void run()
		{
			Bundle args = getArguments();
			// ownerTag is assigned here once the commit has run; a fragment restored from saved
			// state reads it from the arguments when its result arrives.
			ownerTag = (args != null) ? args.getString("oighlgi ") : null;
			if (launchPending)
			{
				startActivityForResult(IntentFactory.createPickContactIntent(), 154, null);
				launchPending = false;
			}
		}
	}
}
