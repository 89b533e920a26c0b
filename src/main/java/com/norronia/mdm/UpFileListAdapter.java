/*
 * List adapter for a file browser. Each row shows a name, a size or folder label, a type icon and
 * a checkbox. Folder and "up" rows are recognised by their description matching localized labels;
 * all other descriptions are parsed as byte counts. Checked state lives in checkedBoxes, keyed by
 * file name, so it survives view recycling. The checkbox listener shows UpFileList's upload button
 * when the map gains its first entry and hides it when the map empties again.
 */
package com.norronia.mdm;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class UpFileListAdapter extends ArrayAdapter<FileItem>{
	private String logTag = "UpFileListAdapter";
	
	private int layoutResId = 0;
	
	private Context context = null;
	
	/**
	 * The same list passed to the ArrayAdapter constructor, so changes made through either are
	 * seen by both.
	 */
	public List<FileItem> items = null;
	
	/**
	 * Each distinct checkbox view handed out; rows reuse views, so this grows with the number of
	 * row views created, not with the item count.
	 */
	public List<CheckBox> checkBoxes = null;
	
	/**
	 * Keyed by file name, so two items sharing a name share one checked state.
	 */
	public HashMap<String, CheckBox> checkedBoxes = new HashMap<String, CheckBox>(); 

    public UpFileListAdapter(Context context, int textViewResourceId,
    		List<FileItem> objects) {
        super(context, textViewResourceId, objects);
        
        this.context = context;
        this.layoutResId = textViewResourceId;
        this.items = objects;
        
        checkBoxes = new ArrayList<CheckBox>();
        
    }
    
    /**
     * Reads items directly rather than through the superclass, which works only because both hold
     * the same list.
     */
    public FileItem getItem(int i)
    {
     return items.get(i);
    }
    
    public View getView(int position, View convertView,
			ViewGroup parent) {
		
    	// Every row bind counts as user activity for the app's idle counter.
    	CoviMobileApp.resetIdleCounter();
    	View v = convertView;
    	
    	final String[] picFiles = {"png","jpg","jpeg","gif","bmp"};
    	final String[] videoFiles = {"avi","wmv","mp4"};
    	final String[] officeFiles = {"doc","docx"};
    	final String[] excelFiles = {"xls","xlsx"};
    	final String[] audioFiles = {"amr","mp3"};
    	final String[] ppFiles = {"ppt","pptx"};

		FileItem item = items.get(position);
		
		try {
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Inflated with no parent, so the root layout params of the row layout are not
				// applied.
				v = vi.inflate(layoutResId, null);
			}
			
			if(item != null)
		    {
				
				String fileName = item.getFileName();
				String description = item.getDescription(); 
				
				TextView tvDescription = v.findViewById(R.id.tvDescription);
				tvDescription.setText(description);
				 
				TextView tvFileName = v.findViewById(R.id.tvFile);
				tvFileName.setText(fileName);
				 
				CheckBox cb = v.findViewById(R.id.checkboxFile);
				cb.setTag(fileName);
				
				ImageView ivThumnail = v.findViewById(R.id.ivThumnail);
				ImageView ivFolder = v.findViewById(R.id.ivFolder);
	
				// A description equal to the localized folder or up label marks a directory row,
				// which gets a folder icon and no checkbox.
				if(description.equals(MdmHelper.app.getString(R.string.lbl_folder)) 
						|| description.equals(MdmHelper.app.getString(R.string.lbl_up))) {
	        		ivThumnail.setVisibility(View.INVISIBLE);
	        		ivFolder.setVisibility(View.VISIBLE);
	        		cb.setVisibility(View.INVISIBLE);
				} else {

					// Lower-cased under US rules so that "PHOTO.JPG" matches the "jpg" entry.
					final String extOnly = MdmHelper.getUriSegment(fileName, MdmHelper.UriSegment.ExtensionOnly).toLowerCase(Locale.US);
	        		cb.setVisibility(View.VISIBLE);
	        		ivFolder.setVisibility(View.INVISIBLE);
	        		// Files carry their size as a decimal string; a non-numeric value or one above
	        		// Integer.MAX_VALUE throws NumberFormatException, which the catch below logs,
	        		// leaving the rest of the row unbound.
	        		tvDescription.setText(MdmHelper.formatFileSize(Integer.parseInt(description)));
	           	 	
	        		if(Arrays.asList(picFiles).contains(MdmHelper.getUriSegment(fileName, MdmHelper.UriSegment.ExtensionOnly).toLowerCase(Locale.US))){
	        			 
	        			BitmapFactory.Options options=new BitmapFactory.Options();
	        			// Decodes at 1/16 width and height, e.g. a 4000x3000 photo decodes to
	        			// about 250x187, before scaling to 60x60. A file that cannot be decoded
	        			// yields null, and scaling then throws into the catch.
	        			options.inSampleSize = 16;
	        			Bitmap bitmap = BitmapFactory.decodeFile(item.getPath(), options);
	        			Bitmap bitmapScaled = Bitmap.createScaledBitmap(bitmap, 60, 60, true);
	        			ivThumnail.setImageBitmap(bitmapScaled);
	        			ivThumnail.setVisibility(View.VISIBLE);

		        	 } else if(Arrays.asList(videoFiles).contains(extOnly)) {
		        		 
	        			ivThumnail.setImageDrawable(context.getResources().getDrawable(R.drawable.avi));  
	        			ivThumnail.setVisibility(View.VISIBLE);
		        		 
		        	 } else if(Arrays.asList(audioFiles).contains(extOnly)) {
		        		 
		        		ivThumnail.setImageDrawable(context.getResources().getDrawable(R.drawable.mp3));  
		        		ivThumnail.setVisibility(View.VISIBLE);

		        	 } else if(Arrays.asList(officeFiles).contains(extOnly)){
		        		 
		        		ivThumnail.setImageDrawable(context.getResources().getDrawable(R.drawable.docx));  
		        		ivThumnail.setVisibility(View.VISIBLE);
		        		
		        	 } else if(Arrays.asList(excelFiles).contains(extOnly)){
		        		
		        		ivThumnail.setImageDrawable(context.getResources().getDrawable(R.drawable.xlsx));  
		        		ivThumnail.setVisibility(View.VISIBLE);
		        		
		        	 } else if(Arrays.asList(ppFiles).contains(extOnly)) {
		        		 
		        		ivThumnail.setImageDrawable(context.getResources().getDrawable(R.drawable.pptx));  
		        		ivThumnail.setVisibility(View.VISIBLE);
	
		        	 } else if(extOnly.equals("pdf")) {
		        		 
		        		ivThumnail.setImageDrawable(context.getResources().getDrawable(R.drawable.pdf));
		        		ivThumnail.setVisibility(View.VISIBLE);
	
		        	 } else if(extOnly.equals("txt")) {
		        		 
		        		ivThumnail.setImageDrawable(context.getResources().getDrawable(R.drawable.text));
		        		ivThumnail.setVisibility(View.VISIBLE);
	
		        	 } else if(extOnly.equals("hwp")) {
		        		 
		        		ivThumnail.setImageDrawable(context.getResources().getDrawable(R.drawable.hwp));
		        		ivThumnail.setVisibility(View.VISIBLE);
	
		        	 } else if(extOnly.equals("zip")) {
	
		        		ivThumnail.setImageDrawable(context.getResources().getDrawable(R.drawable.zip));
		        		ivThumnail.setVisibility(View.VISIBLE);
	
		        	 } else {
		        		// Unknown extensions get no icon, but recycled views keep their old
		        		// drawable, hidden.
		        		ivThumnail.setVisibility(View.INVISIBLE);
		        	 }
				}

				// cb keeps a recycled row's previous listener until the one below replaces it.
				// setChecked fires that listener with the new tag already set; the map already
				// matches the value being set, so the callback changes nothing.
				if(checkedBoxes.containsKey(cb.getTag().toString())) {
					cb.setChecked(true);
				} else {
					cb.setChecked(false);
				}
				
				cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	
					@Override
					public void onCheckedChanged(CompoundButton btn, boolean isChecked) {
						
						if(isChecked) {
							// The containsKey guard keeps a repeated check of the same name from
							// re-showing the button or replacing its entry.
							if(!checkedBoxes.containsKey(btn.getTag().toString())) {
								UpFileList.setUploadButtonVisible(true);
								checkedBoxes.put(btn.getTag().toString(),(CheckBox) btn);
							}
						} else {
							if(checkedBoxes.containsKey(btn.getTag().toString())) {
								checkedBoxes.remove(btn.getTag().toString());
								// The upload button is hidden only when the last checked file is
								// unchecked.
								if(checkedBoxes.size() == 0) {
									UpFileList.setUploadButtonVisible(false);
								}
							}
						}
					}
				});

				// List.contains compares views by identity here, so a recycled checkbox is stored
				// once.
				if (!checkBoxes.contains(cb)) checkBoxes.add(cb);
		    }
		} catch(Exception e) {
			// On any failure the partly bound view is still returned, so the list keeps its row
			// count.
			MdmHelper.logMessage(logTag, "getView| catch:" + e.toString());
		}
		
        return v;
	}
    
}
