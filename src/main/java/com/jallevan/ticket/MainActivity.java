/*
 * Runs a lucky-ticket game in which tapping the get button or the roll adds a random six-digit
 * ticket, which the player then keeps or throws away. A runnable reposting itself every 25 ms
 * scrolls the roll toward a target offset that moveTickets raises. Once the roll stops, it decides
 * which buttons to show for the ticket second from the end. Kept numbers are stored in private
 * preferences as a semicolon-joined list, reloaded at start, counted for lucky ones and drawn as a
 * scattered collection. Save and share buttons pass captured bitmaps to the share helpers, and
 * some clicks show an interstitial after 500 ms.
 */
package com.jallevan.ticket;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Random;

public class MainActivity extends ShareActivity implements View.OnClickListener {

	private SendStat WAStat;
	private final int AD_CNT = 2;
	private final int SAD_CNT = 3;
	private AdmobLoader admobLoader;
	private String TAG = "";
	/**
	 * Snapshot of share_screen, taken while a lucky ticket is current; it stays null until then,
	 * and the save and share buttons use it.
	 */
	private Bitmap result = null;
	private Bitmap result1 = null;
	/**
	 * Every number drawn in this session; it is never cleared, so makeTicket never repeats a
	 * number until the activity is recreated.
	 */
	private ArrayList<Integer> used = new ArrayList<Integer>();
	/**
	 * Kept numbers in the order they were kept, loaded from the "collection" preference and
	 * written back whenever one is added.
	 */
	private ArrayList<Integer> l_used = new ArrayList<Integer>();
	
	private RelativeLayout ticketList;
	private RelativeLayout collpane;
	private int lastCreated = 0;
	/**
	 * tY is the total scroll target in pixels and curPos how far the roll has moved; step is the
	 * distance moved per 25 ms frame.
	 */
	private int tY = 0;
	private int cY = 0;
	private int curPos = 0;
	private int step = 3;
	private int cnt = 0;
	private SharedPreferences sPref;
	
	/**
	 * Parallel to ticketList's children: entry i describes child i, and the mover, addTicket and
	 * removeTickets all index both with getChildCount() - 2.
	 */
	private ArrayList<Ticket> tickets = new ArrayList<Ticket>();
	private int lti = 0;
	/**
	 * isActive marks a ticket still awaiting keep or discard; isLucky is computed once from the
	 * number in the constructor.
	 */
	private class Ticket {
		View view;
		boolean isActive = false;
		int number = 0;
		public boolean isLucky = false;
		
		public Ticket(View _view, boolean _isActive, int _val) {
			view = _view;
			isActive = _isActive;
			number = _val;
			isLucky = getLucky(number);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		initApp();
	}
	
	private void initApp() {
		TAG = getString(R.string.tag);
		setShareData(getString(R.string.vk_id), getString(R.string.folder));
		admobLoader = new AdmobLoader(MainActivity.this, R.id.adViewLayout, false);	
		WAStat = new SendStat(MainActivity.this);
		WAStat.requestData();
		
		ticketList = (RelativeLayout)findViewById(R.id.ticketList);
		// The mover starts here and reposts itself every 25 ms until onDestroy removes it.
		tHdl.postDelayed(tMover, 100);
		
		ImageView iv = (ImageView)findViewById(R.id.lucky);
		AnimationDrawable frameAnimation = (AnimationDrawable) iv.getDrawable();
		frameAnimation.start();
		
		// On a first run the stored string is empty and its single empty piece fails to parse; the
		// catch skips that and any other bad piece.
		String [] col = getVar("collection").split(";");
		for (int i = 0; i < col.length; i++)
			try {
				l_used.add(Integer.parseInt(col[i]));
			} catch (Exception e) {
				
			}
	    ((TextView)findViewById(R.id.col_res)).setText(String.format(getString(R.string.share_text1), getLuckyInCol()));		
		collpane = (RelativeLayout)findViewById(R.id.collpane);
	}
	
	
    private Handler tHdl = new Handler();
    // scrolls the ticket roll until the target offset is reached, then shows the buttons for the current ticket
    private Runnable tMover = new Runnable(){
        public void run(){
        	if (curPos < tY) {
        		curPos += step;
        		for (int i = 0; i < ticketList.getChildCount(); i++) {
        			ticketList.getChildAt(i).setY(ticketList.getChildAt(i).getY() + step);
        		}
        		findViewById(R.id.rulon).setVisibility(View.VISIBLE);
        		// The roll graphic follows the second child, the one most recently scrolled into
        		// place, but never moves below y = 0.
        		findViewById(R.id.rulon).setY(Math.min(0, ticketList.getChildAt(1).getY()));
        	} else {
        		
            	for (int i = 0; i < ticketList.getChildCount(); i++) {
            		// When scrolling stops, every child snaps to a quarter-height slot, with the
            		// newest at the top. With 3 children and a height of 1200, children 0, 1 and 2
            		// land at 900, 600 and 300.
            		ticketList.getChildAt(i).setY((ticketList.getChildCount() - i) * ticketList.getHeight() / 4);
            	}
            	
            	// The current ticket is the one before the newest; buttons appear only while it is
            	// still active.
            	if (ticketList.getChildCount() >= 2 && tickets.get(ticketList.getChildCount() - 2).isActive) {
            		findViewById(R.id.ok_btn).setVisibility(View.VISIBLE);
            		findViewById(R.id.trash_btn).setVisibility(View.VISIBLE);
            		if (tickets.get(ticketList.getChildCount() - 2).isLucky) {
            			findViewById(R.id.lucky).setVisibility(View.VISIBLE);
            			findViewById(R.id.share).setVisibility(View.VISIBLE);
            			((TextView)findViewById(R.id.share_text)).setText(String.format("%06d", tickets.get(ticketList.getChildCount() - 2).number));
            			
            			findViewById(R.id.share_screen).setVisibility(View.VISIBLE);
            			// While a lucky ticket is current, this capture runs again on every 25 ms
            			// frame, so result always holds the latest rendering.
            			findViewById(R.id.share_screen).setDrawingCacheEnabled(true);
            			result = Bitmap.createBitmap(findViewById(R.id.share_screen).getDrawingCache());        	
            			findViewById(R.id.share_screen).setDrawingCacheEnabled(false);
            			findViewById(R.id.share_screen).setVisibility(View.INVISIBLE);
            			
            		}
            	} else {
            		findViewById(R.id.ok_btn).setVisibility(View.INVISIBLE);
            		findViewById(R.id.trash_btn).setVisibility(View.INVISIBLE);
            		findViewById(R.id.lucky).setVisibility(View.INVISIBLE);
            		findViewById(R.id.share).setVisibility(View.INVISIBLE);
            	}
                
        	}
            tHdl.postDelayed(this, 25);
        }
    };
	
	/**
	 * Both preference helpers reopen the same private file each time and swallow any exception, so
	 * a failed read returns "" and a failed write is silent.
	 */
	private String getVar(String key) {
		String s = "";
		try {
			sPref = getSharedPreferences("var_"+getPackageName(), MODE_PRIVATE);
		    s = sPref.getString(key, "");
		} catch (Exception e) {
			
		}
	    return s;
	}
	
	private void setVar(String key, String val) {
		try {
			sPref = getSharedPreferences("var_"+getPackageName(), MODE_PRIVATE);
		    SharedPreferences.Editor ed = sPref.edit();
		    ed.putString(key, val);
		    ed.commit();	
		} catch (Exception e) {
			
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_start:
			admobLoader.showInterstitial(500);
			findViewById(R.id.menu_screen).setVisibility(View.INVISIBLE);
			findViewById(R.id.get_btn).setVisibility(View.VISIBLE);
			clearTickets();
			makeTickets();
			// Must run after clearTickets. A menu height of 1500 gives a step of 50 px, so one
			// ticket slot of 500 px scrolls in about 10 frames, or 250 ms.
			step = findViewById(R.id.menu_screen).getHeight() / 30;
			break;

		case R.id.back_btn:
			findViewById(R.id.menu_screen).setVisibility(View.VISIBLE);
			break;
			
		case R.id.btn_more:
			try {
			   startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Example+Studio")));
			} catch (ActivityNotFoundException anfe) {
			   startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/search?q=pub:Example+Studio")));
			}
			break;
			
		case R.id.coll_btn_back:
			findViewById(R.id.coll_screen).setVisibility(View.INVISIBLE);
			admobLoader.showInterstitial(500);
			break;

		case R.id.coll_btn:
			findViewById(R.id.coll_screen).setVisibility(View.VISIBLE);

			collpane.removeAllViews();
				// Draws at most the 50 most recently kept tickets, each at a random position and
				// rotation inside collpane.
				Random rnd = new Random();
			for (int i = Math.max(0, l_used.size()- 50); i < l_used.size(); i++) {			
				RelativeLayout rl = new RelativeLayout(MainActivity.this);
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(collpane.getWidth() / 4, collpane.getHeight() / 4);
				rl.setLayoutParams(lp);
				rl.setY(rnd.nextInt(collpane.getHeight()));
				rl.setX(rnd.nextInt(collpane.getWidth()));
				rl.setRotation(rnd.nextInt(360));
				
				ImageView iv = new ImageView(MainActivity.this);
				iv.setImageResource(R.drawable.ticket);
				iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
				rl.addView(iv);
	
				TextView tv = new TextView(MainActivity.this);
				tv.setGravity(Gravity.CENTER);
				tv.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
				tv.setTextColor(Color.BLACK);
				tv.setTextSize(collpane.getWidth() / 30);
				tv.setText(String.format("%06d", l_used.get(i)));
				
				RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(lp.width, (int) (lp.height*0.7f));
				tv.setLayoutParams(lp1);
				rl.addView(tv);
				collpane.addView(rl);
			}
			
			break;			
			
		case R.id.btn_save:
			saveToGallery(result);
			break;
			
		case R.id.btn_vk:
			shareVk(getString(R.string.share_title), getString(R.string.share_text), getString(R.string.hash), getString(R.string.url), result);
			break;
			
		case R.id.btn_insta:
			shareInstagram(getString(R.string.share_title), getString(R.string.share_text), getString(R.string.hash), getString(R.string.url), result);
			break;
			
		case R.id.btn_share:
			shareImage(getString(R.string.share_title), getString(R.string.share_text), getString(R.string.hash), getString(R.string.url), result);
			break;			

		case R.id.btn_save1:
			// Unlike the ticket buttons, these collection buttons capture collpane_s again at each
			// click, so the image matches what is on screen.
			findViewById(R.id.collpane_s).setDrawingCacheEnabled(true);
			result1 = Bitmap.createBitmap(findViewById(R.id.collpane_s).getDrawingCache());        	
			findViewById(R.id.collpane_s).setDrawingCacheEnabled(false);
			saveToGallery(result1);
			break;
			
		case R.id.btn_vk1:
			findViewById(R.id.collpane_s).setDrawingCacheEnabled(true);
			result1 = Bitmap.createBitmap(findViewById(R.id.collpane_s).getDrawingCache());        	
			findViewById(R.id.collpane_s).setDrawingCacheEnabled(false);
			shareVk(getString(R.string.share_title), getString(R.string.share_text), getString(R.string.hash), getString(R.string.url), result1);
			break;
			
		case R.id.btn_insta1:
			findViewById(R.id.collpane_s).setDrawingCacheEnabled(true);
			result1 = Bitmap.createBitmap(findViewById(R.id.collpane_s).getDrawingCache());        	
			findViewById(R.id.collpane_s).setDrawingCacheEnabled(false);
			shareInstagram(getString(R.string.share_title), getString(R.string.share_text), getString(R.string.hash), getString(R.string.url), result1);
			break;
			
		case R.id.btn_share1:
			findViewById(R.id.collpane_s).setDrawingCacheEnabled(true);
			result1 = Bitmap.createBitmap(findViewById(R.id.collpane_s).getDrawingCache());        	
			findViewById(R.id.collpane_s).setDrawingCacheEnabled(false);
			shareImage(getString(R.string.share_title), getString(R.string.share_text), getString(R.string.hash), getString(R.string.url), result1);
			break;
				
		case R.id.get_btn:
			moveTickets();
			break;

		case R.id.ok_btn:
			addTicket();
			cnt++;
			// An interstitial is requested after every tenth kept ticket, counted across the whole
			// session.
			if ((cnt % 10) == 0)
				admobLoader.showInterstitial(500);
			break;

		case R.id.trash_btn:
			removeTickets();
			break;

		case R.id.ticketList:
			// Tapping the roll draws a ticket only while the get button is showing, so a draw
			// cannot start while one is still pending.
			if (findViewById(R.id.get_btn).getVisibility() == View.VISIBLE)
				moveTickets();
			
			break;	
			
		default:
			break;		
		}
	}
	
	private void clearTickets() {
		tickets.clear();
		ticketList.removeAllViews();
		tY = 0;
		cY = 0;
		curPos = 0;
		// The list is four thirds of the game screen's height and shifted up by a quarter, so one
		// quarter-height slot sits above the screen and each ticket is a third of the visible
		// height.
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ticketList.getWidth(), findViewById(R.id.game_screen).getHeight() * 4 / 3);
		lp.topMargin = -lp.height / 4;
		ticketList.setLayoutParams(lp);
		findViewById(R.id.rulon).setVisibility(View.INVISIBLE);
	}
	
	private void makeTicket() {
		 makeTicket(true, 0);
	}
	
	/**
	 * pos is the starting y in pixels; the mover then moves the ticket down together with the rest
	 * of the roll.
	 */
	private void makeTicket(boolean isActive, int pos) {
		RelativeLayout rl = new RelativeLayout(MainActivity.this);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ticketList.getWidth(), ticketList.getHeight() / 4);
		rl.setLayoutParams(lp);
		rl.setY(pos);
		
		ImageView iv = new ImageView(MainActivity.this);
		iv.setImageResource(R.drawable.ticket);
		iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(ticketList.getWidth(), ticketList.getHeight() / 4);
		iv.setLayoutParams(lp2);
		rl.addView(iv);

		TextView tv = new TextView(MainActivity.this);
		tv.setGravity(Gravity.CENTER);
		tv.setTextAlignment(TextView.TEXT_ALIGNMENT_CENTER);
		tv.setTextColor(Color.BLACK);
		tv.setTextSize(collpane.getWidth() / 20);
		Random r = new Random();
		// pick a six-digit number not yet drawn in this session nor kept in the collection
		int val = r.nextInt(1000000);
		// Draws again until the number is in neither this session's draws nor the saved
		// collection. Each check scans both lists, so the cost grows with how many numbers have
		// been used.
		while(used.contains(val) || l_used.contains(val))
			val = r.nextInt(1000000);
		used.add(val);
		tv.setText(String.format("%06d", val));
		
		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(lp.width, (int) (lp.height*0.7f));
		tv.setLayoutParams(lp1);
		rl.addView(tv);
		
				
		
		ticketList.addView(rl);
		// The ticket is added to the list right after its view is added, which keeps the two
		// indexes aligned.
		tickets.add(new Ticket(ticketList.getChildAt(ticketList.getChildCount() - 1), isActive, val));
	}
	
	private void makeTickets() {
	}
	
	private void addTicket() {
		int w = findViewById(R.id.game_screen).getWidth();
		AnimationSet as = new AnimationSet(true);
		as.setDuration(500);
		as.setFillAfter(true);
		TranslateAnimation ta = new TranslateAnimation(0, w, 0, 0);
		ta.setDuration(500);
		ta.setFillAfter(true);
		
		AlphaAnimation aa = new AlphaAnimation(1, 0);
		ta.setDuration(500);
		ta.setFillAfter(true);
		
		
		as.addAnimation(ta);
		as.addAnimation(aa);
		if (ticketList.getChildCount() >= 2) {
			ticketList.getChildAt(ticketList.getChildCount() - 2).startAnimation(as);
			tickets.get(ticketList.getChildCount() - 2).isActive = false;
			// The kept number is saved straight away by rewriting the whole collection. For [5,
			// 123321] the stored string is "5;123321".
			l_used.add(tickets.get(ticketList.getChildCount() - 2).number);
			String r = "";
			for (int i = 0; i < l_used.size(); i++)
				if (i < l_used.size() - 1)
					r += l_used.get(i).toString()+";";
				else
					r += l_used.get(i).toString();
			setVar("collection", r);
			((TextView)findViewById(R.id.col_res)).setText(String.format(getString(R.string.share_text1), getLuckyInCol()));
		}
		
		findViewById(R.id.ok_btn).setVisibility(View.INVISIBLE);
		findViewById(R.id.trash_btn).setVisibility(View.INVISIBLE);
		findViewById(R.id.lucky).setVisibility(View.INVISIBLE);
		findViewById(R.id.share).setVisibility(View.INVISIBLE);
		findViewById(R.id.get_btn).setVisibility(View.VISIBLE);
	}
	
	private void removeTickets() {
		int w = findViewById(R.id.game_screen).getWidth();
		AnimationSet as = new AnimationSet(true);
		as.setDuration(500);
		as.setFillAfter(true);
		TranslateAnimation ta = new TranslateAnimation(0, -w, 0, 0);
		ta.setDuration(500);
		ta.setFillAfter(true);
		
		AlphaAnimation aa = new AlphaAnimation(1, 0);
		ta.setDuration(500);
		ta.setFillAfter(true);
		
		
		as.addAnimation(ta);
		as.addAnimation(aa);
		// Discarding only animates the ticket away and marks it inactive; unlike addTicket,
		// nothing is written to the collection.
		if (ticketList.getChildCount() >= 2) {
			ticketList.getChildAt(ticketList.getChildCount() - 2).startAnimation(as);
			tickets.get(ticketList.getChildCount() - 2).isActive = false;
		}
		
		findViewById(R.id.ok_btn).setVisibility(View.INVISIBLE);
		findViewById(R.id.trash_btn).setVisibility(View.INVISIBLE);
		findViewById(R.id.lucky).setVisibility(View.INVISIBLE);
		findViewById(R.id.share).setVisibility(View.INVISIBLE);
		findViewById(R.id.get_btn).setVisibility(View.VISIBLE);
	}
	
	private void moveTickets() {
		
		{
			// The first draw creates two tickets, one placed a slot above the other, and scrolls
			// two slots; each later draw adds one ticket and scrolls one slot of a third of the
			// game screen.
			if (tickets.size() == 0) {
				tY += findViewById(R.id.game_screen).getHeight() / 3 * 2;
				makeTicket();
				makeTicket(true, -findViewById(R.id.game_screen).getHeight() / 3);
				
			} else {
				tY += findViewById(R.id.game_screen).getHeight() / 3;
				makeTicket();
			}
		
			findViewById(R.id.get_btn).setVisibility(View.INVISIBLE);
			
	        // Old tickets are removed from the list and the view group at the same index, so the
	        // two stay paired.
	        if (tickets.size() > 5) {
	        	for (int i = 0; i < tickets.size() - 5; i++) {
	        		tickets.remove(i);
	        		ticketList.removeViewAt(i);
	        	}
	        }
	        findViewById(R.id.lucky).setVisibility(View.INVISIBLE);
	        findViewById(R.id.share).setVisibility(View.INVISIBLE);
			findViewById(R.id.ok_btn).setVisibility(View.INVISIBLE);
			findViewById(R.id.trash_btn).setVisibility(View.INVISIBLE);
		}
	}

	
	// a ticket is lucky when the sum of its last three digits equals the sum of its first three
	private boolean getLucky(int number) {
		
		// Splits the number into six decimal digits, lowest first. For 123321 the digits are
		// a1..a6 = 1, 2, 3, 3, 2, 1; 1+2+3 equals 3+2+1, so the ticket is lucky. Numbers under
		// 100000 count as having leading zeros, which matches the %06d display.
		int a1 = number % 10;
		int a2 = (number % 100 - a1) / 10;
		int a3 = (number % 1000 - a1 - a2 * 10) / 100;
		int a4 = (number % 10000 - a1 - a2 * 10 - a3 * 100) / 1000;
		int a5 = (number % 100000 - a1 - a2 * 10 - a3 * 100 - a4 * 1000) / 10000;
		int a6 = (number % 1000000 - a1 - a2 * 10 - a3 * 100 - a4 * 1000 - a5 * 10000) / 100000;
		
		return (a1 + a2 + a3) == (a4 + a5 + a6); 
	}
	
	private int getLuckyInCol() {
		int n = 0;
		for (int i = 0; i < l_used.size(); i++)
			if (getLucky(l_used.get(i)))
				n++;
		return n;
	}
	
	@Override
	protected void onDestroy() {
		// Removing the pending callback stops the self-reposting mover, which would otherwise keep
		// touching views after the activity is destroyed.
		tHdl.removeCallbacks(tMover);
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the menu key, so no options menu opens; every other key goes to
		// the default handling.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}	
}
