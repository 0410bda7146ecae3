/*
 * Shows a group screen whose title is the name from the ForumDTO passed in the launching Intent.
 * The header back control finishes the activity, and the header's right-hand text opens
 * GroupInfoActivity with the same ForumDTO.
 */
package cn.com.belterix.clover.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.com.belterix.clover.manager.dto.ForumDTO;
import cn.com.belterix.clover.widget.HeaderView;

import com.ioc.view.FoxIocActivity;
import com.widget.RotateImageView;
import com.melvirix.R;

public class ChatGroupView extends FoxIocActivity {

	private HeaderView headerView;
	private RotateImageView headerBack;
	private TextView tvRightText;
	
	private ForumDTO forumDTO;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.char_group_layout);
		
		Bundle bundle = this.getIntent().getExtras();
		if(bundle!=null){
			// Reads the group from the extras under the key "ForumDTO". The name used for the
			// title on the next line comes from this object.
			forumDTO = (ForumDTO) bundle.get("ForumDTO");
		}
		String name = forumDTO.getName();
		
		headerView = new HeaderView(this);
		headerView.onCreate(savedInstanceState);
		headerView.setTitle(name);
		
		headerBack = headerView.getRivBack();
		headerBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		tvRightText = headerView.getOperateTextView();
		tvRightText.setVisibility(View.VISIBLE);
		tvRightText.setText(getResources().getString(R.string.view_title_group_info));
		tvRightText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ChatGroupView.this, GroupInfoActivity.class);
				Bundle bundle = new Bundle();
				// The same ForumDTO is passed on as a Parcelable under the same key, so
				// GroupInfoActivity can read it the way this screen does.
				bundle.putParcelable("ForumDTO", forumDTO);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
	}
	

	@Override
	public String getBeanLocation() {
		return "beans.xml";
	}

	@Override
	public Class<?> getViewClass() {
		return getClass();
	}

}
