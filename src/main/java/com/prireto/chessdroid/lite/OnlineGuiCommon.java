/*
 * Holds the popup dialogs that online screens share: finger info, chat notifications, one incoming
 * offer and a list of pending offers. onCreate must run first, as it keeps the context and builds
 * three dialogs from one reused builder; setChessServer supplies the connection they read from and
 * act on. The manage and show methods fill a dialog from the server's latest data and show it, and
 * onClick tells the dialogs apart to accept or decline offers, open a listed offer or jump to the
 * chat console. onDestroy dismisses any showing dialog and drops every reference.
 */
package com.prireto.chessdroid.lite;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.prireto.chessdroid.chessserver.ChessServer;
import com.prireto.chessdroid.chessserver.OfferInfo;

public class OnlineGuiCommon implements DialogInterface.OnClickListener {

	AlertDialog chatDialog;
	AlertDialog fingerDialog;
	AlertDialog offersDialog;
	AlertDialog newOfferDialog;

	View chatView;
	View fingerView;

	OfferInfo[] offers;
	/**
	 * The offer that Accept or Decline in newOfferDialog acts on.
	 */
	public OfferInfo currentOffer=null;

	Context context;

	ChessServer chessServer;

	/**
	 * When false, manageChat discards chat notifications instead of showing the chat dialog.
	 */
	boolean popups = true;

	public void setChessServer(ChessServer chessServer) {
		this.chessServer = chessServer;
	}

	public void onCreate(Context context) {
		this.context = context;

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		LayoutInflater factory = LayoutInflater.from(context);

		// One builder serves all three dialogs, so each later dialog inherits settings not reset
		// below; the chat dialog keeps cancelable true from the offer section.
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.dialog_yes, this);
		builder.setTitle("-");
		fingerView = factory.inflate(R.layout.online_finger, null);
		builder.setView(fingerView);
		fingerDialog = builder.create();

		// newOfferDialog
		builder.setView(null);
		builder.setCancelable(true);
		builder.setPositiveButton(R.string.online_offer_accept, this);
		builder.setNeutralButton(R.string.online_offer_ignore, this);
		builder.setNegativeButton(R.string.online_offer_decline, this);
		builder.setTitle(context.getResources().getString(R.string.online_offer_title));
		newOfferDialog = builder.create();

		// chatDialog
		builder.setTitle(R.string.online_chat);
		builder.setPositiveButton(R.string.dialog_yes, this);
		builder.setNeutralButton(R.string.online_chat, this);
		// Removes the Decline button carried over from the offer dialog.
		builder.setNegativeButton(null, null);
		chatView = factory.inflate(R.layout.online_chat, null);
		builder.setView(chatView);
		chatDialog = builder.create();
	}

	public void onDestroy() {
		// A dialog still showing is closed first, or its window leaks with the destroyed screen.
		for (AlertDialog dialog : new AlertDialog[] { chatDialog, fingerDialog, offersDialog, newOfferDialog }) {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		}
		this.context = null;
		this.chatDialog = null;
		this.fingerDialog = null;
		this.offersDialog = null;
		this.newOfferDialog = null;
		this.chatView = null;
		this.fingerView = null;
		this.chessServer = null;
	}

	@Override
	public void onClick(DialogInterface dialog, int button) {
		// Ignore on the offer dialog only closes it; the chat and finger dialogs both fall through
		// to the last branch.
		if (dialog.equals(newOfferDialog)) {
			if (button == AlertDialog.BUTTON_POSITIVE) {
				chessServer.manageOffer(currentOffer, true);
			} else if (button == AlertDialog.BUTTON_NEGATIVE) {
				chessServer.manageOffer(currentOffer, false);
			}
		} else if (dialog.equals(offersDialog)) {
			// For a list dialog the button value is the tapped item's index; the check keeps it
			// within the stored offers array.
			if (button < offers.length) {
				showOffer(offers[button]);
			}
		} else {
			// Neutral is the Chat button of the chat dialog; the finger dialog has none, so
			// pressing its button only clears chat notifications.
			if (button == AlertDialog.BUTTON_NEUTRAL) {
				// Set before starting the console, so its onResume selects that user's chat tab.
				OnlineConsoleActivity.selectedTab = chessServer.getLastChatReceivedUser();
				Intent intent = new Intent(context,
						OnlineConsoleActivity.class);
				context.startActivity(intent);
			}
			chessServer.clearChatNotifications();
		}
	}

	public void newOffer() {
		// While an offer dialog is showing, a newer offer is not shown.
		if (!newOfferDialog.isShowing()) {
			showOffer(chessServer.getLastOffer());
		}
	}

	/**
	 * A null offer is ignored.
	 */
	private void showOffer(OfferInfo offer) {
		if (offer != null) {
			currentOffer = offer;
			if (!newOfferDialog.isShowing()) {
				newOfferDialog.setMessage(currentOffer.getUserName() + " "
						+ context.getResources().getString(R.string.online_offers_you) + " " + currentOffer.getType()
						+ "\n" + currentOffer.getParams());
				if (!newOfferDialog.isShowing()) {
					newOfferDialog.show();
				}
			}
		}
	}

	public void showOffers() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.online_offers);
		offers = chessServer.getOffers();
		if (offers.length != 0) {
			String[] offerList = new String[offers.length];
			int i = 0;
			for (OfferInfo offer : offers) {
				offerList[i++] = offer.getUserName() + " " + offer.getType();
			}
			builder.setItems(offerList, this);

			offersDialog = builder.create();
			offersDialog.show();
		} else {
			// With no pending offers only a toast is shown and offersDialog is left as it was.
			notify(R.string.online_offers_empty);
		}
	}

	public void manageFinger() {
		fingerDialog.setTitle(chessServer.getLastFingerUser());
		((TextView) fingerView.findViewById(R.id.FingerText)).setText(chessServer.getFinger() + "\n");
		if (!fingerDialog.isShowing()) {
			fingerDialog.show();
		}

	}

	public void manageChat() {
		if (popups) {
			String chat = chessServer.getChatNotifications();
			// An empty or null notification shows nothing and leaves the notifications uncleared.
			if (chat != null && chat.length() > 0) {
				((TextView) chatView.findViewById(R.id.ChatText)).setText(chat);
				if (!chatDialog.isShowing()) {
					chatDialog.show();
				}
			}
		} else {
			chessServer.clearChatNotifications();
		}
	}

	/**
	 * Shows a short message
	 */
	void notify(int text) {
		Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	public void setPopups(boolean popups) {
		this.popups = popups;
	}
}
