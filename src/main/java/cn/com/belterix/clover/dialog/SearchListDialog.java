/*
 * Provides a reusable search dialog over a caller-supplied ArrayListAdapter and leaves the actual
 * searching to subclasses. Three empty hooks carry it: onQueryTextChanged on each edit,
 * onQuerySubmit when the button is pressed with text, and onDialogDismiss on dismissal. The cancel
 * button acts as a search button whenever the box holds text. With isSync true, the empty-result
 * message follows the adapter count after each edit. With it false, the caller reports results
 * through updateEmptyStatus and can flip the ViewSwitcher to its loading view with showNext.
 */
package cn.com.belterix.clover.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import cn.com.belterix.clover.adapter.ArrayListAdapter;
import cn.com.belterix.clover.album.tools.UIhelper;

import com.melvirix.R;

import java.util.ArrayList;

public class SearchListDialog<T> extends Dialog implements View.OnClickListener {

    /**
     * When false, afterTextChanged leaves no_result untouched.
     */
    private boolean isSync = true;
    private EditText et_search;
    private Button btn_cancel;
    private ImageButton ib_clear;
    private TextView no_result;
    private RelativeLayout result_layout;
    private ListView searchList;
    private ArrayListAdapter<T> mAdapter;
    /**
     * Holds the last value passed to setImeVisibility, not the keyboard's actual state.
     */
    private boolean isShowIme;

    private ViewSwitcher switcher;
    private ImageView loadingIv;
    private View container;
    
    /**
     * Posted to the search box rather than called directly, so the keyboard request runs on a
     * later pass of the view's message queue. Hiding removes it again.
     */
    private Runnable mShowImeRunnable = new Runnable() {
        public void run() {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(et_search, 0);
            }
        }
    };

    /**
     * The same adapter is stored and set on the list, so getCount reflects what the list shows.
     */
    public SearchListDialog(Activity context, ArrayListAdapter<T> adapter) {
        super(context, R.style.dialog);
        mAdapter = adapter;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_list_search);
        setCanceledOnTouchOutside(true);
        
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // The window spans the screen width and the screen height minus
        // UIhelper.getNativeBarHeight().
        lp.width = UIhelper.getScreenWidth();
        lp.height = UIhelper.getScreenHeight() - UIhelper.getNativeBarHeight();
        getWindow().setAttributes(lp);
        getWindow().setWindowAnimations(R.style.seacherAnimation);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        et_search = (EditText) findViewById(R.id.et_search_keyword);
        btn_cancel = (Button) findViewById(R.id.btn_cancel_search);
        ib_clear = (ImageButton) findViewById(R.id.ib_clear_text);
        searchList = (ListView) findViewById(R.id.searchList);
        searchList.setAdapter(adapter);
        no_result = (TextView) findViewById(R.id.no_result);
        result_layout = (RelativeLayout) findViewById(R.id.result_layout);
		switcher = (ViewSwitcher) findViewById(R.id.switcher);
		loadingIv = (ImageView) findViewById(R.id.loading);
		container = findViewById(R.id.container);
        
        // Taps on the box reach onClick, which reopens the keyboard.
        et_search.setOnClickListener(this);
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
               onDialogDismiss();
            }
        });

        setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // Returning false leaves the back key to the dialog's default handling as
                    // well.
                    dismiss();
                }
                return false;
            }
        });

        btn_cancel.setVisibility(View.VISIBLE);
        ib_clear.setOnClickListener(this);
        btn_cancel.setOnClickListener(this);
        result_layout.setOnClickListener(this);

        et_search.addTextChangedListener(new TextWatcher() {
        	
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            	// The subclass hook runs before the clear button and button label are updated.
            	SearchListDialog.this.onQueryTextChanged(s, start, before, count);
                
                if (s.length() > 0) {
                    ib_clear.setVisibility(View.VISIBLE);
                    // With text the button reads as search and submits; when empty it reads cancel
                    // and closes.
                    btn_cancel.setText(R.string.search);
                } else {
                    ib_clear.setVisibility(View.GONE);
                    btn_cancel.setText(R.string.cancel);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            	if(!isSync)
            		return;
                //结果为空时显示no_result
                if (mAdapter.getCount() == 0) {
                    no_result.setVisibility(View.VISIBLE);
                } else {
                    no_result.setVisibility(View.GONE);
                }
                if (s.toString() != null && s.toString().length() == 0) {
                    no_result.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * With false, no_result is driven only by updateEmptyStatus.
     */
    public void setSync(boolean isSync) {
        this.isSync = isSync;
    }

    /**
     * Empty hooks for subclasses; the base class does nothing on dismiss, text change or submit.
     */
    public void onDialogDismiss() {
    }

    public void onQueryTextChanged(CharSequence s, int start, int before, int count) {
    }

    public void onQuerySubmit(String search) {
    }

    public void setBackgroundColor(int color) {
    	container.setBackgroundColor(color);
    }
    
    /**
     * After switching, the loading animation is started or stopped by whether the loading view is
     * now visible. The loading view's background must be an AnimationDrawable for the cast to
     * succeed.
     */
    public void showNext() {
    	switcher.showNext();
    	AnimationDrawable anim = (AnimationDrawable) loadingIv.getBackground();
    	if(loadingIv.getVisibility() == View.VISIBLE) {
    		if(!anim.isRunning()) {
    			anim.run();
    		}
    	} else {
    		if(anim.isRunning()) {
    			anim.stop();
    		}
    	}
    }
    
    /**
     * Shows either the message or the list, never both.
     */
    public void updateEmptyStatus(boolean empty){
    	if(empty) {
    		no_result.setVisibility(View.VISIBLE);
    		searchList.setVisibility(View.GONE);
    	} else {
    		no_result.setVisibility(View.GONE);
    		searchList.setVisibility(View.VISIBLE);
    	}
    }
    
    public ListView getListView () {
        return searchList;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
    	searchList.setOnItemClickListener(listener);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ib_clear_text:
                et_search.setText("");
                break;

            case R.id.btn_cancel_search:
                // Empty box: empty the adapter and dismiss. Otherwise hide the keyboard and pass
                // the text to onQuerySubmit, leaving the dialog open.
                if (TextUtils.isEmpty(et_search.getText())) {
                	if(mAdapter != null) {
                		mAdapter.setList(new ArrayList<T>());
                	}
                    dismiss();
                } else {
                	setImeVisibility(false);
                	onQuerySubmit(et_search.getText().toString());
                }
                break;

            case R.id.result_layout: //点击空白处时,结果为空，点击空白处隐藏搜索框

                // Closes only with an empty adapter and a hidden message, the blank-query state; a
                // search with zero hits keeps the dialog open.
                if (mAdapter != null && mAdapter.getCount() == 0) {
                    if (!no_result.isShown()) {
                    	mAdapter.setList(new ArrayList<T>());
                        dismiss();
                    }
                }
                break;
                
            case R.id.et_search_keyword:
            	// Requests the keyboard only when the last recorded request was not already a
            	// show.
            	if(!isShowIme) {
            		setImeVisibility(true);
            	}
            	break;
            default:
                break;
        }
    }

    /**
     * Records the requested state. Showing is posted; hiding first cancels any pending show, then
     * hides through the search box's window token.
     */
    private void setImeVisibility(final boolean visible) {
        isShowIme = visible;
        if(visible) {
            et_search.post(mShowImeRunnable);
        } else {
            et_search.removeCallbacks(mShowImeRunnable);
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(et_search.getWindowToken(), 0);
            }
        }
    }
}
