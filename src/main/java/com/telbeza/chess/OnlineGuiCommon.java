/*
 * Connects a chess server's offers, chat and finger data to the dialogs and toasts of an Android
 * screen. onCreate builds the fixed dialogs and must run before any show method, and
 * setChessServer must be called before any method that reads the server. The owning screen calls
 * newOffer, manageFinger and manageChat as server updates arrive, and showOffers from a menu. One
 * onClick handles every button, telling dialogs apart by identity, and sends accept, decline or
 * chat actions back to the server. onDestroy closes open dialogs and drops every reference.
 */
package com.telbeza.chess;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.telbeza.chess.server.ChessServer;
import com.telbeza.chess.server.OfferInfo;

public class OnlineGuiCommon implements DialogInterface.OnClickListener {
	
	AlertDialog offersDialog;
	AlertDialog newOfferDialog;
	AlertDialog chatDialog;
	AlertDialog fingerDialog;

	/**
	 * Offer that the Accept and Decline buttons of the new-offer dialog act on; showOffer sets it.
	 */
	public OfferInfo currentOffer=null;
	/**
	 * Offers fetched by the last showOffers; the list dialog's item index picks an entry from this
	 * array.
	 */
	OfferInfo[] offers;

	View fingerView;
	View chatView;
	
	Context context;
	ChessServer chessServer;
	
	/**
	 * When false, manageChat throws pending chat notifications away instead of showing them.
	 */
	boolean popups=true;
	
	public void setChessServer(ChessServer chessServer) {
		this.chessServer=chessServer;
	}
	
	public void onCreate(Context context) {
		this.context=context;
		
		// One builder is reused for all three dialogs, and each setting carries over to the next
		// create. That is why the view is reset to null and the negative button is cleared before
		// later dialogs are built.
		AlertDialog.Builder b=new AlertDialog.Builder(context);
		LayoutInflater factory = LayoutInflater.from(context);
		
		// The finger dialog cannot be cancelled with the back key, so only its button closes it.
		b.setCancelable(false);
		b.setPositiveButton(R.string.dialog_yes,this);
		b.setTitle("-");
		fingerView=factory.inflate(R.layout.online_finger,null);
		b.setView(fingerView);
		fingerDialog=b.create();
		
		b.setView(null);
		b.setCancelable(true);
		b.setPositiveButton(R.string.online_offer_accept,this);
		b.setNeutralButton(R.string.online_offer_ignore,this);
		b.setNegativeButton(R.string.online_offer_decline,this);
		b.setTitle(context.getResources().getString(R.string.online_offer_title));
		newOfferDialog=b.create();

		b.setTitle(R.string.online_chat);
		b.setPositiveButton(R.string.dialog_yes,this);
		b.setNeutralButton(R.string.online_chat,this);
		b.setNegativeButton(null,null);
		chatView=factory.inflate(R.layout.online_chat,null);
		b.setView(chatView);
		chatDialog=b.create();
	}
	
	public void onDestroy() {
		// A dialog still showing is closed first, or its window leaks with the destroyed screen.
		for (AlertDialog dialog : new AlertDialog[] { chatDialog, fingerDialog, offersDialog, newOfferDialog }) {
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
		}
		// Dropping these references stops the object from holding the destroyed screen's context
		// and views.
		context=null;
		chatDialog=null;
		fingerDialog=null;
		offersDialog=null;
		newOfferDialog=null;
		chatView=null;
		fingerView=null;
		chessServer=null;
	}
	
	public void onClick(DialogInterface dialog, int id) {
		// On the new-offer dialog the neutral Ignore button sends nothing to the server and only
		// closes the dialog.
		if (dialog.equals(newOfferDialog)) {
			if (id==DialogInterface.BUTTON_POSITIVE) {
				chessServer.manageOffer(currentOffer, true);
			} else if (id==DialogInterface.BUTTON_NEGATIVE) {
				chessServer.manageOffer(currentOffer, false);
			}
		} else if (dialog.equals(offersDialog)) {
			// For the list dialog, id is the tapped item's index. The bound check keeps it inside
			// the array fetched when that list was built.
			if (id < offers.length) {
				showOffer(offers[id]);
			}
		} else {
			// Any other dialog, the chat or the finger one, ends up here. Its neutral button opens
			// the chat conversation on the last sender's tab, and in both cases pending chat
			// notifications are cleared.
			if (id==DialogInterface.BUTTON_NEUTRAL) {
				OnlineChatConversationActivity.selectedTab=chessServer.getLastChatReceivedUser();
				Intent chatIntent=new Intent(context,OnlineChatConversationActivity.class);
				context.startActivity(chatIntent);
			}
			chessServer.clearChatNotifications();
		}
	}

	public void newOffer() {
		// The latest offer is shown only when no offer dialog is already up.
		if (!newOfferDialog.isShowing()) {
			showOffer(chessServer.getLastOffer());
		}
	}
	
	private void showOffer(OfferInfo offer) {
		if (offer==null) return;
		
		// currentOffer is replaced even if the dialog is already visible, so the buttons then act
		// on this offer.
		currentOffer=offer;
		if (!newOfferDialog.isShowing()) {
			newOfferDialog.setMessage(currentOffer.getUserName()+" "+context.getResources().getString(R.string.online_offers_you)+" "+currentOffer.getType()+"\n"+currentOffer.getParams());
			if (!newOfferDialog.isShowing()) {
				newOfferDialog.show();
			}
		}
	}
	
	public void showOffers() {
		AlertDialog.Builder b=new AlertDialog.Builder(context);
		b.setTitle(R.string.online_offers);
		offers=chessServer.getOffers();
		// An empty list gives a short centred toast instead of an empty dialog.
		if (offers.length!=0) {
			String []items=new String[offers.length];
			int i=0;
			for (OfferInfo o : offers) {
				items[i++]=o.getUserName()+" "+o.getType();
			}
			b.setItems(items,OnlineGuiCommon.this);
			offersDialog=b.create();
			offersDialog.show();
		} else {
			notify(R.string.online_offers_empty);
		}
	}

	public void manageFinger() {
		fingerDialog.setTitle(chessServer.getLastFingerUser());
		TextView fingerWidget = ((TextView)fingerView.findViewById(R.id.FingerText));
		fingerWidget.setText(chessServer.getFinger()+"\n");
		if (!fingerDialog.isShowing()) {
			fingerDialog.show();
		}
	}
	
	public void manageChat() {
		if (popups) {
			String notifications=chessServer.getChatNotifications();
			// With no notification text, the dialog is left as it is.
			if (notifications!=null && notifications.length()>0) {
				TextView chatWidget = ((TextView)chatView.findViewById(R.id.ChatText));
				chatWidget.setText(Html.fromHtml(notifications));
				if (!chatDialog.isShowing()) {
					// The title is set only when the dialog is first shown, not on every text
					// refresh.
					chatDialog.setTitle(context.getString(R.string.online_chat)+" "+chessServer.getUserName());
					chatDialog.show();
				}
			}
		} else {
			// Notifications are cleared here so they are not kept while popups are off.
			chessServer.clearChatNotifications();
		}
	}
	  
	void notify(int str) {
		Toast toast = Toast.makeText(context, str, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();		
	}

	public void setPopups(boolean b) {
		popups=b;
	}

}
