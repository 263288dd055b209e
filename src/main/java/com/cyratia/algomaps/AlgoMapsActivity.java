/*
 * Runs a single-screen map viewer. onCreate builds a MyMapView drawn with a MyOverlay, wires the
 * title-bar buttons, the GPS listener, the orientation sensor and a gesture listener, and loads
 * the saved tile source and home point from shared preferences. Location fixes flow from
 * locationListener into current_loc and the overlay. Address search, the home button and taps move
 * the map through animateTo. The callbacks share the fields current_loc, home_loc, define_home and
 * compass_mode. Preferences are written whenever the tile source or home point changes, and again
 * in onDestroy; altitude under the map centre comes from an srtm3Matrix whose finished tile
 * downloads redraw the overlay.
 */
package com.cyratia.algomaps;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cyratia.share.activity.FileExplorerActivity;
import com.cyratia.share.app.Assets;
import com.cyratia.share.app.PermissionHandler;
import com.cyratia.share.app.SoftwareUpdate;
import com.cyratia.share.dialog.MyDialog;
import com.cyratia.share.dialog.MyPopupMenu;
import com.cyratia.share.geo.srtm3Matrix;
import com.cyratia.share.maps.MapGestureListener;
import com.cyratia.share.maps.MyMapView;
import com.cyratia.share.system.MyThread;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class AlgoMapsActivity extends Activity {

	String app_name;
	String build_string;
	long   build_time;
	String svn_revision;
	float  client_version;
	String package_name;
	int    version_code;

	PermissionHandler permissionHandler;
	boolean open_relnotes;
	/**
	 * One preferences file holds the version code, the tile source and the home point. The same
	 * name is also handed to sw_update in onCreate.
	 */
	final static String PREFS_NAME = "AppPrefsFile";
	Assets assets;

	LinearLayout   layout, button_line;
	LinearLayout   title_bar;

	ImageButton    button_zoom_out, button_zoom_in, button_zoom_fit;	// buttons in map view
	Button         button_cancel, button_select;					// buttons for define_home
	ImageButton    button_title, button_rain, button_menu, button_lock, button_mode;
	ImageView      footer_image;
	TextView       title;
	TextView       footer_left, footer_right;
	ImageButton    button_search, button_home;

	Sensor                 orientation_sensor;
	SensorManager          sensor_manager;
	SensorEventListener    compass_sensor_listener;

	MapGestureListener gestureListener;
	LocationListener locationListener;
	File maps_folder;
	File program_folder;
	MyMapView mapView;
	MyOverlay overlay;
	String map_tile_source_def = "OSM Road";
	/**
	 * Starts at the default and is replaced by read_preferences or by a pick in the map-type menu.
	 * onCreate builds the map view with this value.
	 */
	String map_tile_source = map_tile_source_def;
	LocationManager locationManager;

	/**
	 * Assigned in onCreate after read_preferences, because it is built with the loaded home_loc.
	 * centerLabel asks it for the altitude under the map centre.
	 */
	srtm3Matrix srtm3 = null;
	File srtm3_folder = null;
	static final String UPDATE_HOST = "update.example";
	String srtm3_url = "data.example/local/data/SRTM3/all";
	
    /**
     * Supplies icon resources to the shared file explorer. The "App Folder" menu entry opens it on
     * program_folder through the "file_path" extra.
     */
    static public class ExplorerActivity extends FileExplorerActivity {
        @Override protected int getMenuImageRes() {
            return R.drawable.action_menu_white48;
        }
        @Override protected int getFolderImageRes() {
            return R.drawable.folder48;
        }
        @Override protected int getFileImageRes() {
            return R.drawable.file48;
        }
    }

	SoftwareUpdate sw_update;

	

	Vibrator vibrator;

	/**
	 * null means no home is defined, and the home button then only shows a toast. The point is
	 * saved as two floats, so a stored 0/0 pair reads back as undefined.
	 */
	Location home_loc = null;
	/**
	 * Set from the last known fix, from each GPS update, or from an address search. While it is
	 * null, single taps and Zoom Fit do nothing, and the first GPS fix recentres the map.
	 */
	Location current_loc = null;
	/**
	 * Subtracted, in metres, from the altitude of every GPS fix in onLocationChanged before the
	 * overlay receives it.
	 */
	float geoid_correction = 48;
	boolean compass_mode = false;
	/**
	 * True while the define-home button row is shown. centerLabel then prefixes the coordinates in
	 * the title with HOME.
	 */
	boolean define_home = false;
	
	Handler handler = new Handler();
	


//---------------------------------------------------------------------------*/
//
	
	void showToast(final String msg) {
		// Posts the toast to the UI thread, so the update, SRTM3 and map callbacks can call this
		// from other threads.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				 Toast.makeText(AlgoMapsActivity.this, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}


	// get formatted string
	
	String format(String spec, Object... args) {
		String msg;

		try {
			// Locale.US keeps '.' as the decimal separator whatever the device language is. Any
			// exception, such as a spec that does not match the arguments, yields "format error"
			// instead of throwing.
			msg = String.format(Locale.US, spec, args);
		}
		catch(Exception e) {
			msg = "format error";
		}
		return (msg);
	}

	
	// convert dip to pixels
	
	int DipToPixels(float dip) {
		// Scales by densityDpi/160, adds 0.5 and truncates, which rounds to the nearest pixel.
		// Example: 7 dip at 240 dpi gives 7*1.5+0.5 = 11 px.
		int px = (int) (dip * (getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT) + 0.5);
		return(px);
	}

	
	// delete the contents of a folder

    void delete_folder(File folder) {
        // listFiles returns null for a plain file, which ends the recursion. Children are deleted
        // before their parent because File.delete does not remove a non-empty directory, and the
        // folder passed in is removed as well.
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files)
                delete_folder(file);

        }
        folder.delete();
    }
	
    
//---------------------------------------------------------------------------*/
// read/write preferences
//

    void reset_preferences() {
    	// Clears the home point and restores the default tile source, then saves.
    	home_loc = null;
    	map_tile_source = map_tile_source_def;
		write_preferences();
    }
    
	
	void read_preferences() {
		
		// read app preferences
		
		SharedPreferences prefs_rw = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		// release_notes is a one-shot flag. It is cleared as soon as it is read, so open_relnotes
		// is true only for the first read after the flag was set.
		open_relnotes = prefs_rw.getBoolean("release_notes", false);
		if (open_relnotes) {
			SharedPreferences.Editor editor = prefs_rw.edit();
			editor.putBoolean("release_notes", false);
			editor.commit();
		}

		// A stored version of 0 means no preferences have been saved yet.
		int curr_vers = prefs_rw.getInt("version_code", 0);
		if (curr_vers != version_code) {
			// Shows the version as version_code/100 with two decimals. Example: 123 is shown as
			// "1.23" after the app name.
			String msg = app_name + format("  %.2f", 0.01f * version_code);
			showToast(msg);
		}
		
		// On first start, defaults are saved and the method returns early, so home_loc stays null
		// and the default tile source is kept.
		if (curr_vers == 0) {
			// write some defaults
			
			reset_preferences();
			write_preferences();
			return;
		}
		
		// tile source and home location
		
		map_tile_source = prefs_rw.getString("map_tile_source", map_tile_source_def);
		// Coordinates are stored as floats, which keeps roughly seven significant digits. A pair
		// of exact zeros is the marker for no home.
		double home_lon = prefs_rw.getFloat("home_lon", 0);
		double home_lat = prefs_rw.getFloat("home_lat", 0);
		if (home_lon == 0 && home_lat == 0) {
			home_loc = null;
		}
		else {
			home_loc = new Location("osm");
			home_loc.setLongitude(home_lon);
			home_loc.setLatitude(home_lat);
		}
	}

	
    void write_preferences() {
       	
		SharedPreferences prefs_rw = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs_rw.edit();
		
		// The version code is written on every save, so the next read_preferences no longer counts
		// as a first start and shows no version toast.
		editor.putInt("version_code", version_code);
		editor.putString("map_tile_source", map_tile_source);
		// When no home is defined, no coordinates are written here.
		if (home_loc != null) {
			editor.putFloat("home_lon", (float)home_loc.getLongitude());
			editor.putFloat("home_lat", (float)home_loc.getLatitude());
		}
		editor.commit();
    }

	    
//---------------------------------------------------------------------------*/
// menu
//

    void open_menu(View v) {
    	    	
		// build popup menu
		
		MyPopupMenu menu = new MyPopupMenu(this) {
			@Override
			public void callMenuAction(View v, int menu_id, final int item) {
				// The item numbers are the positions given to menu.add in open_menu, so the cases
				// must keep the same order as the add calls.
				switch (item) {
				case 0:
					open_map_menu(button_title);
					break;
				case 1:
					// The update check runs in run() of a MyThread started here, so the click
					// handler itself does not wait on the remote version query.
					new MyThread(){
						public void run(){
							sw_update.set_host("mirror.example");
							sw_update.updateRemoteVersion();
							sw_update.update_dialog(false, -1);
						};
					}.start();
					break;
				case 2:
					// delete_folder removes the folder itself too, so it is recreated empty
					// straight away for srtm3 to download into again.
					delete_folder(srtm3_folder);
					srtm3_folder.mkdir();
					break;
				case 3:
					// Show explorer
					Intent intent = new Intent(AlgoMapsActivity.this, ExplorerActivity.class);
					// ExplorerActivity receives the app's private files directory as its starting
					// path.
					intent.putExtra("file_path", program_folder.getPath());
					AlgoMapsActivity.this.startActivity(intent);
					break;
				case 4:
					// App Settings
					Uri uri = Uri.parse("package:" + getPackageName());
					startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri));
					break;
				case 5:
					// Device settings
					startActivity(new Intent(Settings.ACTION_SETTINGS));
					break;
				}
			}
		};
		
		// show menu
		
		menu.setAnchorView(v);
		menu.setHeight(0);
		menu.setTextSize(18);
		menu.setWidth(180);
		menu.setPadding(7);
		// Each add uses i++, so the entries get the ids 0 to 5 in the order they are listed here.
		int i = 0;
		menu.add("Map Type", 0, i++);
		menu.add("Update", 0, i++);
		menu.add("Clear SRTM3", 0, i++);
		menu.add("App Folder", 0, i++);
		menu.add("App Info", 0, i++);
		menu.add("Einstellungen", 0, i++);
		menu.show(1, -25);
    }


    void open_map_menu(View v) {
    	String   item;
		int num_tile_sources = MyMapView.tileSourceNames.length;
   	
		// build popup menu
		
		MyPopupMenu menu = new MyPopupMenu(this) {
			@Override
			public void callMenuAction(View v, int menu_id, final int item) {
				// item is the index into MyMapView.tileSourceNames that was given to menu.add
				// below. The chosen name is applied, redrawn and saved at once, so it survives a
				// restart.
				map_tile_source = getName(item);
				mapView.setTileSource(map_tile_source);
				mapView.invalidate();
				write_preferences();
			}
		};
		
		// show menu
		
		menu.setAnchorView(v);
		 
		// Sources whose names start with "OSM" are listed in black and all others in dark blue.
		for (int i = 0; i < num_tile_sources; i++) {
			item = MyMapView.tileSourceNames[i];
			if (item.startsWith("OSM"))
				menu.add(item, 0, Color.BLACK, i);
			else
				menu.add(item, 0, 0xFF0000A0, i);
		}
		
		menu.show(1, -45);
    }


//---------------------------------------------------------------------------*/
// navigation
//

	// periodic position request

	void start_location_updates() {
		// Asks for GPS fixes every 1000 ms with no minimum distance. This runs only after onCreate
		// has built mapView and overlay, or from the permission callback.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener);
		
		// get last known position

  		Location loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
  		// Falls back to the network provider's last position, so the map can centre before the
  		// first GPS fix. If both are null, the map stays where it is.
  		if (loc == null)
  			loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
  		if (loc != null) {
  			mapView.setCenter(loc);
  			overlay.setCurrentPoint(loc, false);
  			current_loc = loc;
  		}
	}

	
	void locate_address_dialog() {
		final EditText edt_street, edt_city;
		final Geocoder geo = new Geocoder(this);
		
		MyDialog dialog = new MyDialog(this, "Locate Address");
		
		// street half
		
		TextView tv = dialog.newTextView();
		tv.setTextSize(18);
		tv.setText("Street");
		dialog.addView(tv);
			
		edt_street = dialog.newEditText();
		edt_street.setTextSize(18);
		// Both sample texts are 13 characters long, so selection 13 puts the cursor at the end of
		// each field.
		edt_street.setText("Stilfser Joch");
		edt_street.setSelection(13);
		dialog.addView(edt_street);
		
		// city half
		
		tv = dialog.newTextView();		
		tv.setTextSize(18);
		tv.setText("City");
		dialog.addView(tv);
		
		edt_city = dialog.newEditText();
		edt_city.setTextSize(18);
		edt_city.setText("Stilfs, Italy");
		edt_city.setSelection(13);
		dialog.addView(edt_city);
		
		// show dialog
		
		dialog.setViewPadding(8, 8, 8, 16);
		dialog.setPositiveButton("Search", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String query;
				
				// The query is "street,city". The lookup runs inside the click handler, on the UI
				// thread. Failures are shown as a toast, and an empty result leaves the map as it is.
				query = edt_street.getText().toString() + ",";
				query = query + edt_city.getText().toString();
				try {
					List<Address> addr_list = geo.getFromLocationName(query, 1);
					if (addr_list.size() > 0) {
						Address addr = addr_list.get(0);
						double lat = addr.getLatitude();
						double lon = addr.getLongitude();
						// The found address becomes current_loc, so single taps and Zoom Fit
						// return to it until the next GPS fix replaces it.
						current_loc = new Location(LocationManager.GPS_PROVIDER);
						current_loc.setLatitude(lat);
						current_loc.setLongitude(lon);
						overlay.setCurrentPoint(current_loc, false);
						mapView.animateTo(current_loc, 14);
					}
				} catch (Exception e) {
					e.printStackTrace();
					showToast("Search failed: " + e.getMessage());
				}
			}
		});
		dialog.setNegativeButton("Cancel", null);
		dialog.show();
    }
	
    
    //-----------------------------------------------------------
    // create a modified bitmap with tint color and alpha

    public Bitmap create_bitmap(int res_id, int color, float factor) {
        // A ColorMatrix is laid out as four rows of five: R, G, B, A, then an offset. Only the
        // three colour offsets and the alpha scale are set here, so every pixel takes exactly the
        // tint colour and keeps only its scaled source alpha.
        float cm_array[] = new float[20];
        int i;

        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);

        // set tint color
        
        for (i=0 ; i<20 ; i++)
                cm_array [i] = 0;
        cm_array[4] = r;
        cm_array[9] = g;
        cm_array[14] = b;
        // Output alpha is the source alpha times factor, clamped to 255. Example: factor 2.5 turns
        // alpha 100 into 250 and alpha 200 into 255, which makes faint icon edges solid.
        cm_array[18] = factor;
        ColorMatrix cm = new ColorMatrix(cm_array);

        // create Bitmap
        
        Bitmap  src = BitmapFactory.decodeResource(getResources(), res_id);
        // ARGB_8888 keeps the alpha channel that the filter produces.
        Bitmap  dest = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas  cv = new Canvas(dest);

        Paint paint = new Paint();
        ColorMatrixColorFilter cf = new ColorMatrixColorFilter(cm);
        paint.setColorFilter(cf);
        cv.drawBitmap(src, 0, 0, paint);

        return (dest);
    }

    
//---------------------------------------------------------------------------*/
// onCreate
//
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
        // The order of the steps below matters. The folders and version_code must exist before
        // read_preferences, read_preferences must run before srtm3 and mapView use home_loc and
        // map_tile_source, and overlay must exist before mapView and the location code use it.
        super.onCreate(savedInstanceState);

		setContentView(R.layout.main);
        
		MyDialog.setStyle(MyDialog.STYLE_HOLO_LIGHT);

		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		
    	// map folder
    	
        program_folder = getFilesDir();
    	maps_folder = new File(program_folder, "maps");
    	if (maps_folder.exists() == false)
    		maps_folder.mkdir();

    	srtm3_folder = new File(program_folder, "srtm3");
    	if (srtm3_folder.exists() == false)
    		srtm3_folder.mkdir();

    	// app name
    	
    	app_name = getString(R.string.app_name);

    	// application info
    	
    	PackageInfo pinfo = null;
    	PackageManager pm = getPackageManager();
    	package_name = getPackageName();
    	assets = new Assets(this);
    	try {
    		pinfo = pm.getPackageInfo(package_name, 0);
    		version_code = pinfo.versionCode;
    		// Derived as versionCode/1000. Example: versionCode 123 gives 0.123. If the lookup
    		// fails, both values stay 0.
    		client_version = 0.001f * pinfo.versionCode;
    	} catch (Exception e) {
    	}
    	// The asset holds seconds and Date formatting needs milliseconds, hence the factor of
    	// 1000. A missing asset gives 0, which formats as the epoch.
    	build_time = 1000 * assets.getLong("buildtime.txt", 0);
    	svn_revision = assets.getString("revision.txt");
    	SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm");
    	build_string = format.format(build_time);

		// update
		
		sw_update = new SoftwareUpdate(this, program_folder, "algomaps", "algomaps", 
				version_code * 0.01f) {

			public void error_handler(String msg) {
				showToast("Update Error: " + msg);
			}

			public void write_log(String msg) {
			}

		};
		// Revision, build time, update host and the preferences file name are handed to the
		// updater before any update is started from the menu.
		sw_update.set_svn_revision(svn_revision);
		sw_update.set_build_time(build_string);
		sw_update.set_host(UPDATE_HOST);
		sw_update.set_prefs_name(PREFS_NAME);

		// read preferences
		
    	read_preferences();
		
    	// srtm3 matrix
    	
		srtm3 = new srtm3Matrix(srtm3_folder, home_loc, srtm3_url) {
			protected void show_error(String msg) {
				showToast(msg);
			}

			// overlay is assigned right after this object is built, so a finished download only
			// redraws the overlay once onCreate has passed that point.
			protected void onTileDownload(File file) {
				overlay.invalidate();				
			}
		};
		// Missing elevation tiles are fetched from srtm3_url into srtm3_folder when needed.
		srtm3.set_auto_download(true);
		
        // map overlay mechanism
                
        overlay = new MyOverlay(this);
		// The overlay gets the same SRTM3 folder that the srtm3 matrix downloads into.
		overlay.setSRTM3Folder(srtm3_folder);

		Bitmap home_bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.home36);
		overlay.setHomeBitmap(home_bitmap);
		overlay.setHomeLocation(home_loc);
		
        // button row for "define home" process
        	
		button_line = (LinearLayout) findViewById(R.id.button_line);
		// Hidden until a long press on the home button starts the define-home step.
		button_line.setVisibility(View.GONE);
		
		button_cancel = (Button) findViewById(R.id.button_cancel);
		button_cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				define_home = false;
				button_line.setVisibility(View.GONE);
			}
		});
		
		button_select = (Button) findViewById(R.id.button_select);
		button_select.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				define_home = false;
				button_line.setVisibility(View.GONE);
				// The new home is whatever point is at the map centre when Select is pressed. It
				// is drawn and saved at once.
				home_loc = mapView.getCenter();
				overlay.setHomeLocation(home_loc);
				overlay.invalidate();
				write_preferences();
				showToast("Home defined");
			}
		});

    	// main map view layout
        
		layout = (LinearLayout) findViewById(R.id.map_linear_layout);

		// title text
		
		title = (TextView) findViewById(R.id.text_title);
      
		// title bar & buttons
		
		title_bar = (LinearLayout) findViewById(R.id.title_bar);
		// This colour marks "no GPS fix yet"; onLocationChanged switches the bar to blue on each
		// fix.
		title_bar.setBackgroundColor(0xffcc0050);

		button_rain = (ImageButton) findViewById(R.id.button_rain);
		button_rain.setVisibility(View.GONE);
		
		// search button
		
		button_search = (ImageButton) findViewById(R.id.button_search);
		// Every title-bar icon is redrawn solid grey with create_bitmap.
		button_search.setImageBitmap(create_bitmap(R.drawable.search48a, 0x505050, 1f));
		button_search.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				locate_address_dialog();
			}
		});

		// home button

		button_home = (ImageButton) findViewById(R.id.button_home);
		button_home.setImageBitmap(create_bitmap(R.drawable.home48, 0x505050, 1f));
		button_home.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (home_loc == null) {
					showToast("Home not defined");
					return;
				}
				mapView.animateTo(home_loc, 14);
			}
		});
		// A long press toggles the define-home step. The short vibration confirms that the press
		// was recognised.
		button_home.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				vibrator.vibrate(50);
				if (define_home == false) {
					define_home = true;
					title.setText("Define HOME Location");
					button_line.setVisibility(View.VISIBLE);
				}
				else {
					define_home = false;
					button_line.setVisibility(View.GONE);
				}
				// Returning true consumes the long press, so no normal click follows it.
				return(true);
			}
		});
		
		button_lock = (ImageButton) findViewById(R.id.button_lock);
		button_lock.setVisibility(View.GONE);
		button_lock.setImageBitmap(create_bitmap(R.drawable.lock_grey48, 0x505050, 1f));

		button_mode = (ImageButton) findViewById(R.id.button_mode);
		button_mode.setImageBitmap(create_bitmap(R.drawable.location48, 0x505050, 1f));
		button_mode.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (compass_mode) {
					overlay.setCompassMode(false);
					sensor_manager.unregisterListener(compass_sensor_listener, orientation_sensor);
					compass_mode = false;
					button_mode.setImageBitmap(create_bitmap(R.drawable.location48, 0x505050, 1f));
				} else {
					overlay.setCompassMode(true);
					// The orientation sensor is sampled every 10000 microseconds, only while
					// compass mode is on. The next click unregisters it again.
					sensor_manager.registerListener(compass_sensor_listener, orientation_sensor, 10000);
					compass_mode = true;
					button_mode.setImageBitmap(create_bitmap(R.drawable.compass48, 0x505050, 1f));
				}
				overlay.invalidate();
			}
		});
		
		button_menu = (ImageButton) findViewById(R.id.button_menu);
		// A factor of 2.5 makes this icon's partly transparent pixels more opaque than the other
		// icons, which use 1.
		button_menu.setImageBitmap(create_bitmap(R.drawable.overflow_grey48, 0x505050, 2.5f));
		button_menu.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				open_map_menu(button_menu);
			}
		});

		// map footer
		
		footer_left = (TextView) findViewById(R.id.footer_left);
		footer_right = (TextView) findViewById(R.id.footer_right);
		footer_image = (ImageView) findViewById(R.id.footer_image);
		footer_image.setVisibility(View.GONE);

		button_title = (ImageButton) findViewById(R.id.button_title);

		// map view buttons
		
		button_zoom_out = (ImageButton) findViewById(R.id.button_zoom_out);
		button_zoom_out.setContentDescription("Zoom Out");
		button_zoom_out.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mapView.zoomOut();
			}
		});

		button_zoom_in = (ImageButton) findViewById(R.id.button_zoom_in);
		button_zoom_in.setContentDescription("Zoom In");
		button_zoom_in.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mapView.zoomIn();
			}
		});

		button_zoom_fit = (ImageButton) findViewById(R.id.button_zoom_fit);
		button_zoom_fit.setContentDescription("Zoom Fit");
		button_zoom_fit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (current_loc != null) {
        			// After the move to the current position at zoom 15, the finish callback turns
        			// the map back to north-up.
        			mapView.setAnimFinish(new Runnable() {
        				public void run() {
        	        		mapView.setRotationAnim(0);
        				}
        			}, 100);
					mapView.animateTo(current_loc, 15);
				}
			}
		});

		button_title.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				open_menu(button_title);
			}
		});

		title.setText("OSMap");

        // location manager
      
  		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// With GPS switched off, the system location settings screen is opened so the user can
		// enable it.
		if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) == false) {
			showToast("Location disabled");
            Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            myIntent .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(myIntent);
		}
  		
  		locationListener = new LocationListener() {
  			
  			public void onLocationChanged(final Location loc) {
  				// onLocationChanged corrects the altitude, shows the fix on the overlay and stores
  				// it. The map is recentred only on the first fix, while current_loc is still null,
  				// so later fixes do not pull the view away from where the user panned.
  				loc.setAltitude(loc.getAltitude() - geoid_correction);
				title_bar.setBackgroundColor(0xff003d8f);
  				overlay.setCurrentPoint(loc, true);
  				if (current_loc == null)
  					mapView.animateTo(loc, -1);
  				current_loc = loc;
  			}

  			public void onProviderDisabled(String provider) {
  				showToast(provider + " disabled.");
  			}

  			public void onProviderEnabled(String provider) {
  				showToast(provider + " enabled.");
  			}

  			public void onStatusChanged(String provider, int status, Bundle extras) {
  				showToast(provider + " status changed");
  			}

  		};

		// compass sensor
		
		sensor_manager = (SensorManager)getSystemService (SENSOR_SERVICE);
		
		// values[0] of the orientation sensor is the azimuth in degrees, and the map is turned by
		// that angle on every event.
		compass_sensor_listener = new SensorEventListener() 
		{
		       @Override
		       public void onSensorChanged(SensorEvent event) {
		           float degree = event.values[0];
		           mapView.setRotation(degree);
		       }
		 
		       @Override
		       public void onAccuracyChanged(Sensor sensor, int accuracy) {
		             
		       }
		};

		orientation_sensor = sensor_manager.getDefaultSensor(Sensor.TYPE_ORIENTATION);

    	// Gesture detection 
    	
    	gestureListener = new MapGestureListener() {    		
    		// These gesture fields hold the zoom, finger angle, finger distance and heading
    		// captured at onRotateStart. They are the reference for each later step of the same
    		// two-finger gesture.
    		int zoom_start = -1;
    		double phi_start, dist_start, heading_start;
    		float zoom_f = 1;
    		
    		public void showToast(String msg) {
    			AlgoMapsActivity.this.showToast(msg);
    		}
    		
    		public void onSingleClick(int x, int y) {
    			if (current_loc != null) 
    				mapView.animateTo(current_loc, -1);
    		}

    		public void onDoubleClick(int x, int y) {
    			Location loc;
    			int zoom;
    			
    			// A double tap zooms in one level, centred on the tapped point.
    			loc = mapView.fromPixels(x, y);
    			zoom = mapView.getZoomLevel();
    			mapView.animateTo(loc, zoom + 1);
    		}

    		public void onLongClick(int x, int y) {
    			vibrator.vibrate(50);
    			mapView.anim_reset();
    			// A long press toggles the SRTM3 layer. When it is turned on and a position is
    			// known, the map moves there at zoom 7 with rotation 0.
    			boolean show = !overlay.getShowSRTM3();
    			overlay.setShowSRTM3(show);
    			if (show && current_loc != null) {
    				mapView.animateTo(current_loc, 7, 0f);
    			}
    			overlay.invalidate();
    		}
    		
    		public void onRotateStart(double phi1, double dist1) {
    			phi_start = phi1;
    			dist_start = dist1;
    			zoom_start = mapView.getZoomLevel();
    			heading_start = mapView.getRotation();
    		}
    		
    		public void onRotateStep(double phi2, double dist2) {
    			// The finger angle change is converted from radians to degrees and added to the
    			// starting heading. The distance ratio becomes a live zoom factor, so the map
    			// scales and turns together while the fingers move.
    			double phi = Math.toDegrees(phi_start - phi2);
    			zoom_f = (float)(dist2 / dist_start);
    			mapView.setZoomFactor(zoom_f);
    			
    			// rotate map
				double heading = heading_start + phi;
				mapView.setRotation((float)heading);
    		}
    		
    		public boolean onRotateFinish(int zoom) {
    			// Converts the final scale into whole zoom levels: zoom_start + log2(zoom_f), plus
    			// 0.6 when zoomed in or 0.4 otherwise, then truncated. Example: start 12 with
    			// scale 2.2 gives 12+1.14+0.6 = 13.74, so level 13; scale 0.5 gives 12-1+0.4 =
    			// 11.4, so level 11.
    			double dz = zoom_start + Math.log(zoom_f) / Math.log(2);
    			dz = dz + (zoom_f > 1 ? 0.6 : 0.4);
    			
    			mapView.animToZoomLevel((int)dz);

    			this.zoom_start = -1;
    			return(true);
    		}
    	};

    	
    	// basic map view
    	
    	mapView = new MyMapView(this, map_tile_source, maps_folder) {
    		
    		// All touch input on the map goes through the gesture listener.
    		public boolean touchEventHandler(MotionEvent motionEvent) {
    			return(gestureListener.onTouch(null, motionEvent));
    		}
    		public void showToast(String msg) {
    			AlgoMapsActivity.this.showToast(msg);
    		}
    		public void setTitle(String msg) {
    			title.setText(msg);
    		}
    		
    		public String centerLabel(double x, double y) {
    			
    			// Writes the centre coordinates into the title and returns the altitude label for
    			// the map.
    			if (define_home)
        			title.setText(format("HOME  %9.6f / %9.6f", x, y));
    			else
    				title.setText(format("%9.6f / %9.6f", x, y));

    			// get altitude (-9999 means no data)
    			
    			String str = "";
				// A result other than -9999 is shown rounded to whole metres, for example "1234
				// m". Otherwise the label is empty.
				double altitude = srtm3.getAltitude(x, y);
				if (altitude != -9999.0)
					str = format("%.0f m", altitude);
    			
    			return(str);
    		}
    		public void setText1(final String txt, final int clr) {
    			// The footer is updated through runOnUiThread, so the map view may call this from
    			// any thread.
    			runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
						footer_left.setTextColor(clr);
						footer_left.setText(txt);
                    }
                });
    		}
    		public void setText2(final String txt, final int clr) {
    			runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

    					// Texts starting with "LOGO" show the footer image instead of the right
    					// footer text.
    					if (txt.startsWith("LOGO")) {
    						footer_image.setVisibility(View.VISIBLE);
    						footer_right.setVisibility(View.GONE);
    					}
    					else {
    						footer_image.setVisibility(View.GONE);
    						footer_right.setVisibility(View.VISIBLE);
    					}
						footer_right.setTextColor(clr);
						footer_right.setText(txt);
                    }
                });
    		}
    	};
    	layout.addView(mapView);
    	// This fixed string is used only if WebSettings cannot report the device's own user agent.
    	// The exception is swallowed.
    	String userAgent = "Mozilla/5.0 (Linux; Android 11; Pixel 3a Build/RQ2A.210305.006; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/89.0.4389.105 Mobile Safari/537.36";
    	try {
    		userAgent =  WebSettings.getDefaultUserAgent(this);
    	} catch (Exception e) { }
    	mapView.setUserAgent(userAgent);
        mapView.setOverlay(overlay);

        // The map starts at zoom 15 until a fix or the last known position recentres it.
        mapView.setZoom(15);
		
        // Location permissions
        
        permissionHandler = new PermissionHandler(this, app_name);
        permissionHandler.add(Manifest.permission.ACCESS_FINE_LOCATION);
        // When request_permissions returns true, updates start now. Otherwise they start in
        // onRequestPermissionsResult once the result reports success.
        if (permissionHandler.request_permissions()) {
        	start_location_updates();
        }
        
	}  

	@Override
	public void onRequestPermissionsResult(int requestCode, final String[] permissions, final int[] grantResults) {
		// On a denial only a toast is shown, so no location updates are running.
		if (permissionHandler.handle_results("This App needs access to your location.", permissions, grantResults)) {
			showToast("Permissions granted.");
        	start_location_updates();
		}
		else {
			showToast("Permissions denied.");
		}
	}
	
	

	// onResume()
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	
	// onDestroy()
	
	@Override
	protected void onDestroy() {
		
		// final case: really app exit
	
		locationManager.removeUpdates(locationListener);
		// Unregisters the compass listener from every sensor, whether or not compass mode is on,
		// and saves preferences before the activity goes away.
		sensor_manager.unregisterListener(compass_sensor_listener);
		write_preferences();
		super.onDestroy();
	}

	// onBackPressed()
	
	@Override
	public void onBackPressed() {
		// Back closes the activity at once, which leads to onDestroy and its final save.
		finish();
	}


}
