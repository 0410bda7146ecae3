/*
 * Shows a grid of background images and lets the user either preview one of them or bring in a new
 * picture for cropping. A tap on any cell except the last opens PreviewActivity for that cell. A
 * tap on the last cell opens a two-option dialog that starts the system image picker or the
 * camera. onActivityResult then sends the chosen image to CropViewActivity: for the album it uses
 * the URI returned in the result, and for the camera it uses the file URI stored in origUri before
 * the camera was launched.
 */
package cn.com.belterix.clover.view;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import cn.com.belterix.clover.adapter.ChangeAdapter;
import cn.com.belterix.clover.adapter.ListDialogAdapter;
import cn.com.belterix.clover.dialog.FoxListViewDialog;
import cn.com.belterix.clover.manager.utils.Constants;
import cn.com.belterix.clover.model.TagItem;
import cn.com.belterix.clover.widget.HeaderView;

import com.ioc.annotation.ViewInject;
import com.ioc.view.FoxIocActivity;
import com.melvirix.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ChangeBackgroudActivity extends FoxIocActivity{

	@ViewInject(id=R.id.widget_class_pics_album_gridview)GridView gridView;
	private ChangeAdapter adapter;
	private HeaderView headerView;
	/**
	 * Set only by getCameraTempFile when the camera intent is built. The camera writes to the
	 * EXTRA_OUTPUT file and does not return it in the result Intent, so case 1 of onActivityResult
	 * needs this stored URI to find the photo.
	 */
	private Uri origUri;
    private FoxListViewDialog dialogOperater;
    /**
     * Computed once per activity, so every capture in this screen targets the same file path.
     */
    private String photoName = Constants.buildOriginPictureName("cropper.png");
    
    private FoxListViewDialog.OnDialogDisplayListener dialogDisplayListener = new FoxListViewDialog.OnDialogDisplayListener() {
		@Override
		public void onDialogShow() {
			dialogOperater.flush();
		}
		@Override
		public void onDialogHide() {
		}
	};
	
	private AdapterView.OnItemClickListener popItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The dialog rows are in the order onCreate adds them: row 0 starts a pick with
			// request code 0 and row 1 starts a capture with request code 1. onActivityResult
			// relies on these codes.
			switch (position) {
			case 0://相册
				Intent intentAlbum = new Intent(Intent.ACTION_PICK, null);
				intentAlbum.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
				startActivityForResult(intentAlbum, 0);
				break;
			case 1://拍照
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra("orientation", false);
				// getCameraTempFile also stores the URI in origUri as a side effect, so the result
				// handler can read the photo once the camera returns.
				intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT,
						getCameraTempFile());
				startActivityForResult(intent, 1);
				break;
			default:
				break;
			}
		}
	};
	
	private android.widget.AdapterView.OnItemClickListener itemClickListener
	= new android.widget.AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The last cell is the add-picture entry rather than a background. With 5 items,
			// position 4 opens the source dialog and positions 0 to 3 open the preview.
			if(adapter.getTotalItem()-1 == position){
				dialogOperater.show();
				return;
			}
			toPreview(position);
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_change_backgroud);
		headerView = new HeaderView(this);
		headerView.onCreate(savedInstanceState);
		headerView.setTitle(R.string.preview_chage_title);
		
		adapter = new ChangeAdapter(this);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(itemClickListener);
		
		List<TagItem> operationsList = new ArrayList<TagItem>();
		operationsList.add(new TagItem(getString(R.string.from_album)));
		operationsList.add(new TagItem(getString(R.string.from_camara)));
		ListDialogAdapter adtReceiver = new ListDialogAdapter(operationsList, false, this, false);
		dialogOperater = new FoxListViewDialog(this, R.string.preview_chage_title, adtReceiver);
		dialogOperater.setOnDialogDisplayListener(dialogDisplayListener);
		dialogOperater.setOnItemClickListener(popItemClickListener);
	}
	
	private Uri getCameraTempFile() {
		File file = new File(photoName);
		origUri = Uri.fromFile(file);
		return origUri;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On success, the source dialog is dismissed before the result is routed, so it is not
		// left open behind the cropper.
		if (resultCode == RESULT_OK) {
			dialogOperater.dismiss();
			switch (requestCode) {
			case 0:
				// For request code 0 the picked image comes back as the Intent's data URI.
				Uri uri = data.getData();
				startActionCrop(uri);
				break;
			case 1:
				startActionCrop(origUri);
				break;
			default:
				break;
			}
		} else if (resultCode == 1) {
			finish();
		}
	}
	
	private void toPreview(int position) {
		Intent intent = new Intent();
		// The grid position is the only thing passed to the preview, under the key "drawbleId".
		intent.putExtra("drawbleId", position);
		intent.setClass(this, PreviewActivity.class);
		startActivityForResult(intent, 1);
	}
	
	private void startActionCrop(Uri uri) {
		Intent intent = new Intent();
		intent.setClass(this, CropViewActivity.class);
		intent.putExtra("uri", uri);
		// The crop screen gets the source image under the key "uri". It uses request code 1, the
		// same code as the camera and the preview.
		startActivityForResult(intent, 1);
	}
	
}
