/*
 * Plays up to four RTSP camera streams side by side, one per slot. Each slot has a title, a
 * TextureView, a photo button, a MediaPlayer and a playing flag, held at the same index across
 * parallel lists. As each texture's surface becomes available, the next slot starts the camera at
 * the same index in the shared MainActivity.gRTSPCameras list. Tapping a video opens a menu to
 * add, delete or reload a camera; adds and deletes change the shared list and are sent to the
 * server through NetworkManager. Tapping a photo button saves that slot's current frame as a PNG
 * in the public Pictures directory.
 */
package com.ralmevex.me.sensor;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralmevex.me.define.CameraDevice;
import com.ralmevex.me.home.automation.pad.MainActivity;
import com.ralmevex.me.home.automation.pad.NetworkManager;
import com.ralmevex.me.home.automation.pad.R;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class RTSPFragment extends Fragment implements TextureView.SurfaceTextureListener
{
	/* member variable */
	private TextView gTitle1, gTitle2, gTitle3, gTitle4;
	/**
	 * Titles, texture views, photo buttons, players and playing flags are all indexed by slot 0-3
	 * in layout order, and slot i is meant to show MainActivity.gRTSPCameras.get(i) when that many
	 * cameras exist.
	 */
	private ArrayList<TextView> gTitles = new ArrayList<TextView>();
	private TextureView gTextureView1, gTextureView2, gTextureView3, gTextureView4;
	private ArrayList<TextureView> gTextureViews = new ArrayList<TextureView>();
    /**
     * Holds the items of the menu now on screen; its click handler finds the tapped entry here by
     * index, so the list is refilled each time the menu opens.
     */
    private ArrayList<String> gCameraSettinglist = new ArrayList<String>();
	private ImageView gPhoto1, gPhoto2, gPhoto3, gPhoto4;
	private ArrayList<ImageView> gPhotos = new ArrayList<ImageView>();
	private ArrayList<MediaPlayer> gMediaPlayers = new ArrayList<MediaPlayer>();
	/**
	 * Surfaces in the order their textures became available; a surface's position here equals the
	 * slot number StartVideo was given for it.
	 */
	private ArrayList<Surface> gSurfaces = new ArrayList<Surface>();
	/**
	 * Counts surfaces that have become available since the view was made, and serves as the slot
	 * index for the next one.
	 */
	private int gCameraCount = 0;
	/**
	 * StartVideo sets a slot's flag to true before opening the stream, so a slot whose stream
	 * fails to open still counts as playing; only StopVideo sets it back to false.
	 */
	private ArrayList<Boolean> gIsCameraPlaying = new ArrayList<Boolean>();
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
        // Inflated with no parent; the fragment framework attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_rtsp, null);
		
		//init title
		gTitle1 = (TextView)view.findViewById(R.id.title1);
		gTitle2 = (TextView)view.findViewById(R.id.title2);
		gTitle3 = (TextView)view.findViewById(R.id.title3);
		gTitle4 = (TextView)view.findViewById(R.id.title4);
		// Fields outlive the view, so each list is cleared before refilling; otherwise a recreated
		// view would append four more entries, and slot indexes would point at the old widgets.
		gTitles.clear();
		gTitles.add(gTitle1);
		gTitles.add(gTitle2);
		gTitles.add(gTitle3);
		gTitles.add(gTitle4);
		
		//init texture view
		gTextureView1 = (TextureView)view.findViewById(R.id.textureview1);
		gTextureView2 = (TextureView)view.findViewById(R.id.textureview2);
		gTextureView3 = (TextureView)view.findViewById(R.id.textureview3);
		gTextureView4 = (TextureView)view.findViewById(R.id.textureview4);
		gTextureViews.clear();
		gTextureViews.add(gTextureView1);
		gTextureViews.add(gTextureView2);
		gTextureViews.add(gTextureView3);
		gTextureViews.add(gTextureView4);
		
		//init listener
		gTextureView1.setSurfaceTextureListener(this);
		gTextureView2.setSurfaceTextureListener(this);
		gTextureView3.setSurfaceTextureListener(this);
		gTextureView4.setSurfaceTextureListener(this);
		
		//set photo button
        gPhoto1 = (ImageView)view.findViewById(R.id.photo1);
        gPhoto2 = (ImageView)view.findViewById(R.id.photo2);
        gPhoto3 = (ImageView)view.findViewById(R.id.photo3);
        gPhoto4 = (ImageView)view.findViewById(R.id.photo4);
        gPhotos.clear();
        gPhotos.add(gPhoto1);
        gPhotos.add(gPhoto2);
        gPhotos.add(gPhoto3);
        gPhotos.add(gPhoto4);
        
        //init media player
        gMediaPlayers.clear();
        gIsCameraPlaying.clear();
        // The new view's surfaces take slots 0-3 again as they become available.
        gSurfaces.clear();
        gCameraCount = 0;
        for(int i=0; i<4; i++)
        {
        	gMediaPlayers.add(new MediaPlayer());
        	gIsCameraPlaying.add(false);
        }
        
        return view;
	}
	
	/**
	 * The players play into this view's surfaces, so both are released with it; onCreateView makes
	 * new players for a view made again.
	 */
	@Override
	public void onDestroyView()
	{
		for(MediaPlayer player : gMediaPlayers)
			player.release();
		for(Surface surface : gSurfaces)
			surface.release();
		super.onDestroyView();
	}
	
	/**
	 * Touch listeners are attached here, after onCreateView has filled the widget fields.
	 */
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		gTextureView1.setOnTouchListener(new View.OnTouchListener() 
        {
		    @Override
		    public boolean onTouch(View v, MotionEvent event) 
		    {
		    	// Returning true on ACTION_DOWN claims the gesture so ACTION_UP is delivered, and
		    	// the action runs on UP, once per tap; other actions such as MOVE or CANCEL return
		    	// false. The next three listeners do the same for slots 1 to 3.
		    	boolean state = false;
		    	
		    	if(event.getAction() == MotionEvent.ACTION_DOWN)
		    		state = true;
		    	else if(event.getAction() == MotionEvent.ACTION_UP)
		    	{
		    		state = true;
		    		ShowCameraSettingMenu(0);
		    	}

		        return state;
		    }          
		});
		
		gTextureView2.setOnTouchListener(new View.OnTouchListener() 
        {
		    @Override
		    public boolean onTouch(View v, MotionEvent event) 
		    {
		    	boolean state = false;
		    	
		    	if(event.getAction() == MotionEvent.ACTION_DOWN)
		    		state = true;
		    	else if(event.getAction() == MotionEvent.ACTION_UP)
		    	{
		    		state = true;
		    		ShowCameraSettingMenu(1);
		    	}

		        return state;
		    }          
		});
		
		gTextureView3.setOnTouchListener(new View.OnTouchListener() 
        {
		    @Override
		    public boolean onTouch(View v, MotionEvent event) 
		    {
		    	boolean state = false;
		    	
		    	if(event.getAction() == MotionEvent.ACTION_DOWN)
		    		state = true;
		    	else if(event.getAction() == MotionEvent.ACTION_UP)
		    	{
		    		state = true;
		    		ShowCameraSettingMenu(2);
		    	}
		    	
		        return state;
		    }          
		});
		
		gTextureView4.setOnTouchListener(new View.OnTouchListener() 
        {
		    @Override
		    public boolean onTouch(View v, MotionEvent event) 
		    {
		    	boolean state = false;
		    	
		    	if(event.getAction() == MotionEvent.ACTION_DOWN)
		    		state = true;
		    	else if(event.getAction() == MotionEvent.ACTION_UP)
		    	{
		    		state = true;
		    		ShowCameraSettingMenu(3);
		    	}	        
		    	
		    	return state;
		    }          
		});
		
		// Photo buttons use the same DOWN/UP pattern and save the current frame of the matching
		// slot.
		gPhoto1.setOnTouchListener(new View.OnTouchListener() 
        {
		    @Override
		    public boolean onTouch(View v, MotionEvent event) 
		    {
		    	boolean state = false;
		    	
		    	if(event.getAction() == MotionEvent.ACTION_DOWN)
		    		state = true;
		    	else if(event.getAction() == MotionEvent.ACTION_UP)
		    	{
		    		state = true;
		    		TakePhoto(0);
		    	}

		        return state;
		    }          
		});
		
		gPhoto2.setOnTouchListener(new View.OnTouchListener() 
        {
		    @Override
		    public boolean onTouch(View v, MotionEvent event) 
		    {
		    	boolean state = false;
		    	
		    	if(event.getAction() == MotionEvent.ACTION_DOWN)
		    		state = true;
		    	else if(event.getAction() == MotionEvent.ACTION_UP)
		    	{
		    		state = true;
		    		TakePhoto(1);
		    	}

		        return state;
		    }          
		});
		
		gPhoto3.setOnTouchListener(new View.OnTouchListener() 
        {
		    @Override
		    public boolean onTouch(View v, MotionEvent event) 
		    {
		    	boolean state = false;
		    	
		    	if(event.getAction() == MotionEvent.ACTION_DOWN)
		    		state = true;
		    	else if(event.getAction() == MotionEvent.ACTION_UP)
		    	{
		    		state = true;
		    		TakePhoto(2);
		    	}
		    	
		        return state;
		    }          
		});
		
		gPhoto4.setOnTouchListener(new View.OnTouchListener() 
        {
		    @Override
		    public boolean onTouch(View v, MotionEvent event) 
		    {
		    	boolean state = false;
		    	
		    	if(event.getAction() == MotionEvent.ACTION_DOWN)
		    		state = true;
		    	else if(event.getAction() == MotionEvent.ACTION_UP)
		    	{
		    		state = true;
		    		TakePhoto(3);
		    	}	        
		    	
		    	return state;
		    }          
		});
		
		super.onActivityCreated(savedInstanceState);			
	}
	
	/**
	 * Opens camera seq's URL, taken from its uid field, in the slot's player and renders into
	 * surface; with no camera at that index nothing changes. The player must be idle, since
	 * setDataSource is only valid on a new or reset player, and StopVideo ensures this by
	 * replacing it. Preparation runs in the background: the prepared callback starts playback, and
	 * the first rendered frame makes the view opaque again after StopVideo hid it. Setup
	 * exceptions are only logged.
	 */
	private void StartVideo(Surface surface, final int seq)
	{
		if(seq < MainActivity.gRTSPCameras.size())
		{
			//set text
			gTitles.get(seq).setText(MainActivity.gRTSPCameras.get(seq).name);
			
			gIsCameraPlaying.set(seq, true);
			
			try
			{
				gMediaPlayers.get(seq).setDataSource(getActivity(), Uri.parse(MainActivity.gRTSPCameras.get(seq).uid));
				gMediaPlayers.get(seq).setSurface(surface);
				gMediaPlayers.get(seq).prepareAsync();
				gMediaPlayers.get(seq).setOnPreparedListener(new MediaPlayer.OnPreparedListener()
				{
					@Override
					public void onPrepared(MediaPlayer mp)
					{
				        mp.start();
				        
				        mp.setOnInfoListener(new MediaPlayer.OnInfoListener()
				        {
							@Override
							public boolean onInfo(MediaPlayer mp, int what, int extra)
							{
								switch(what)
								{
									case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START :
										gTextureViews.get(seq).setAlpha(1.0f);
										break;
								}
								
								// Returning false leaves all info events, including rendering
								// start, marked as not handled.
								return false;
							}				        
				        });
				    }
				});
			}
			catch(Exception e)
			{
				Log.e("StartVideo", "Error: "+e.getMessage());
			}
		}
	}
	
	/**
	 * The player is released, which ends its stream in any state (stop throws while the stream is
	 * still preparing), and replaced by a fresh one. StartVideo relies on the fresh player here.
	 */
	private void StopVideo(int seq)
	{
		gIsCameraPlaying.set(seq, false);
		gMediaPlayers.get(seq).release();
		gMediaPlayers.set(seq, new MediaPlayer());
		gTextureViews.get(seq).setAlpha(0.0f);
	}
    
    /**
     * Builds the menu for slot seq from its playing flag: delete and reload for a playing slot,
     * add for an empty one. The click handler compares the tapped text with the same string
     * resources, so those three strings must stay distinct. Add ignores seq because a new camera
     * goes to the first slot not playing.
     */
    private void ShowCameraSettingMenu(final int seq)
    {
    	//set arraylist
    	gCameraSettinglist.clear();
    	
    	if(gIsCameraPlaying.get(seq) == true)
    	{
    		gCameraSettinglist.add(getString(R.string.delete));
    		gCameraSettinglist.add(getString(R.string.dialog_list_item_reload));
    	}
    	else
    	{
    		gCameraSettinglist.add(getString(R.string.text_add_camera));
    	}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    // -1 preselects no item; a tap acts at once and the dialog is dismissed.
	    builder.setSingleChoiceItems(gCameraSettinglist.toArray(new String[gCameraSettinglist.size()]), -1, new DialogInterface.OnClickListener() 
	    {
	        @Override
	        public void onClick(DialogInterface dialog, int which) 
	        {
	        	if(gCameraSettinglist.get(which).equals(getString(R.string.text_add_camera)) == true)
	        		AddCamera();
	        	else if(gCameraSettinglist.get(which).equals(getString(R.string.delete)) == true)
	        		DeleteCamera(seq);
	        	else if(gCameraSettinglist.get(which).equals(getString(R.string.dialog_list_item_reload)) == true)
	        		ReloadCamera(seq);
	        	
	            dialog.dismiss();
	        }
	    });
	    
	    builder.create().show();
    }
	
	/**
	 * Asks for a URL and a name. If either is empty, an error toast is shown. If the URL is
	 * already in the list, a toast is shown and nothing is added. If four cameras already exist,
	 * nothing is added. Otherwise the camera is appended to the shared list, sent to the server
	 * and started.
	 */
	private void AddCamera()
	{
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View view = inflater.inflate(R.layout.dialog_rtsp_camera, null);
		final EditText urledittext = (EditText) view.findViewById(R.id.url);
		final EditText nameedittext = (EditText) view.findViewById(R.id.name);
		
        builder.setView(view);

		builder.setPositiveButton(R.string.dialog_ok,
			new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					String url = urledittext.getText().toString();
					String name = nameedittext.getText().toString(); 
					
					if((name.length() == 0) || (url.length() == 0))
					{
						//show toast
						Toast.makeText(getActivity(), R.string.toast_error_cant_empty, Toast.LENGTH_SHORT).show();
					}
					else
					{
						if(CheckUrl(url) == true)
						{
							//show toast
							Toast.makeText(getActivity(), "Camera has been added.", Toast.LENGTH_SHORT).show();
						}
						else
						{
							CameraDevice device = new CameraDevice(getActivity(), name, url, "", "rtsp");
							
							if(MainActivity.gRTSPCameras.size() < 4)
							{
								MainActivity.gRTSPCameras.add(device);
								
								//send camera to server
								try
								{
									// The server receives a patch whose cameras array holds one
									// object with display, uid and password "rtsp"; if sending
									// fails, the error is logged and the camera stays in the local
									// list.
									JSONObject json = new JSONObject();
									json.put("display", name);
									json.put("uid", url);
									json.put("password", "rtsp");
																
									JSONArray cameras = new JSONArray();
									cameras.put(json);
									
									JSONObject patch = new JSONObject();
									patch.put("cameras", cameras);
									
									NetworkManager.JsonSetAll(patch);
								}
								catch(Exception e)
								{
									Log.e("AddCamera", "Error: "+e.getMessage());
								}
								
								//start video on the first slot without a camera: the new camera's index
								for(int i=0; i<gTextureViews.size(); i++)
								{
									if(gIsCameraPlaying.get(i) == false)
									{
										StartVideo(gSurfaces.get(i), i);
										return;
									}
								}
							}
								
							builder.create().dismiss();
						}
					}
				}
			}
		);
		
		builder.setNegativeButton(R.string.dialog_cancel,
			new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					builder.create().dismiss();
				}
			}
		);
		
		builder.create().show();		
	}
	
	/**
	 * Reports whether any stored camera already uses url as its uid; the match is exact and
	 * case-sensitive, and an empty list gives false.
	 */
	private boolean CheckUrl(String url)
	{
		Boolean result = false;
		
		for(int i=0; i< MainActivity.gRTSPCameras.size(); i++)
		{
			if(MainActivity.gRTSPCameras.get(i).uid.equals(url))
			{
				result = true;
				break;
			}
		}		
		
		return result;
	}
	
	/**
	 * Stops slot seq, sends the camera's uid to the server for deletion, removes it from the
	 * shared list and moves later cameras up one slot.
	 */
	private void DeleteCamera(final int seq)
	{
		//stop
		StopVideo(seq);
		
		//set text
		gTitles.get(seq).setText("No RTSP Camera");
		
		//send delete to server
		try
		{
			JSONObject json = new JSONObject();
			json.put("uid", MainActivity.gRTSPCameras.get(seq).uid);
														
			JSONArray cameras = new JSONArray();
			cameras.put(json);
			
			JSONObject patch = new JSONObject();
			patch.put("cameras", cameras);
			
			// Removal comes after the patch is built because the patch reads the camera's uid by
			// this index.
			MainActivity.gRTSPCameras.remove(seq);
			NetworkManager.JsonDelete(patch);
		}
		catch(Exception e)
		{
			Log.e("DeleteCamera", "Error: "+e.getMessage());
		}
		
		// later cameras move up one slot, so slot i shows gRTSPCameras.get(i) again
		for(int i=seq; i<MainActivity.gRTSPCameras.size(); i++)
		{
			StartVideo(gSurfaces.get(i), i);
			StopVideo(i+1);
			gTitles.get(i+1).setText("No RTSP Camera");
		}
	}
	
	/**
	 * Stopping first swaps in an idle player, which StartVideo needs; the same surface and camera
	 * index are then reused.
	 */
	private void ReloadCamera(int seq)
	{
		//stop
		StopVideo(seq);
		
		//start
		StartVideo(gSurfaces.get(seq), seq);
	}
	
	private void TakePhoto(int seq)
	{
		//take bitmap from texture view
		Bitmap image = gTextureViews.get(seq).getBitmap();
		StoreImage(image);
	}
	
	/**
	 * Writes the bitmap as a PNG to a new file in the public Pictures directory, then asks the
	 * media scanner to index it so gallery apps list it. PNG is lossless, so the quality value 90
	 * has no effect. A write failure is logged, and the scan is still requested.
	 */
	private void StoreImage(Bitmap image)
	{
	    File pictureFile = GetOutputMediaFile();
	    if (pictureFile == null)
	    {
	        Log.e("StoreImage", "Error creating media file, check storage permissions: ");
	        return;
	    } 
	    
	    try 
	    {
	        FileOutputStream fos = new FileOutputStream(pictureFile);
	        image.compress(Bitmap.CompressFormat.PNG, 90, fos);
	        fos.close();
	    } 
	    catch (Exception e)
	    {
	        Log.e("StoreImage", "File not found: " + e.getMessage());
	    }  
	    
	    MediaScannerConnection.scanFile(getActivity(), new String[] { pictureFile.toString() }, null,
	    	new MediaScannerConnection.OnScanCompletedListener() 
	        {
	            @Override
	            public void onScanCompleted(String path, Uri uri) 
	            {
	            	
	            }
	        });
	}
	
	/**
	 * Returns a Pictures-directory file named from the current time to the second, or null if the
	 * directory is missing and cannot be made. Two captures in the same second get the same name,
	 * and the later one replaces the earlier.
	 */
	private File GetOutputMediaFile()
	{
	    File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString());
	    
	    // Create the storage directory if it does not exist
	    if (!mediaStorageDir.exists())
	    {
	        if (!mediaStorageDir.mkdirs())
	            return null;
	    }
	
	    // Create a media file name
	    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	    String mImageName = timeStamp + ".png";
	    
	    return new File(mediaStorageDir.getPath() + File.separator + mImageName);
	}

	/**
	 * Surfaces are numbered in the order they become available, starting at 0 after each
	 * onCreateView. The surface is added after StartVideo so its position in gSurfaces matches the
	 * slot number just used; AddCamera, DeleteCamera and ReloadCamera later fetch it by that
	 * number.
	 */
	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) 
	{
		//start video
		Surface videoSurface = new Surface(surface);
		StartVideo(videoSurface, gCameraCount);
		
		gCameraCount++;
		
		gSurfaces.add(videoSurface);
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width,
			int height)
	{
		
	}

	/**
	 * Returning true lets TextureView release the SurfaceTexture itself.
	 */
	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface)
	{
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface)
	{
		
	}
}
