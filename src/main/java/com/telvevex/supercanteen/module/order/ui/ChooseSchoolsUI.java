/*
 * Searches schools by name and returns the one the user taps. Every text change in the keyword
 * field, and each tap of the search icon, calls getDataForNet, which clears the list, posts
 * {"SCHOOL_NAME": keyword} to the school list endpoint and, on success, parses each RESULT entry
 * into SchoolInfo and shows its name with the keyword highlighted. Display strings in data and
 * records in entities are filled in the same order, so one list position indexes both. A tapped
 * record is returned under schoolInfo with result code 21.
 */
package com.telvevex.supercanteen.module.order.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telvevex.supercanteen.R;
import com.telvevex.supercanteen.common.ui.BaseActivity;
import com.telvevex.supercanteen.module.order.service.UploadingUtil;
import com.telvevex.supercanteen.module.school.domain.SchoolInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChooseSchoolsUI extends BaseActivity {
	private static final String TAG = "----ChooseSchoolsUI";
	private EditText mEditText_keyword;
	private ImageView mImage_search;
	private ArrayAdapter<SpannableString> adapter;
	/**
	 * Set while a search is in flight; getDataForNet ignores every call until the success or
	 * failure callback clears it.
	 */
	private boolean isNetWait = false;
	private List<SpannableString> data;
	private ListView mListView;
	private List<SchoolInfo> entities;

	/**
	 * School record with upper-case public fields, plus nested province, district and city parts
	 * that each hold an area id and name.
	 */
	class SchoolInfoEntity implements Serializable {
		private static final long serialVersionUID = -5537626861850163905L;
		public int SCHOOL_ID;
		public String SCHOOL_NAME;
		public String LOCATION;// 地址
		public String CHARGEMAN;
		public String CHARGETEL;// 所属人联系方式
		public String UPDATETIME;// 更新时间
		public double LATITUDE;// 纬度
		public double LONGTITUDE;// 经度
		public PROVINCE province;
		public DISTRICT district;
		public CITY city;

		class PROVINCE {
			public String AREA_ID;
			public String AREA_NAME;
		}

		class DISTRICT {
			public String AREA_ID;
			public String AREA_NAME;
		}

		class CITY {
			public String AREA_ID;
			public String AREA_NAME;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_schools);
		initView();
		initdata();
	}

	private void initdata() {
		gson = new Gson();
		data = new ArrayList<SpannableString>();
		entities = new ArrayList<SchoolInfo>();
		adapter = new ArrayAdapter<SpannableString>(getApplication(),
				R.layout.choose_schools_listview, data);
		mListView.setAdapter(adapter);
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent i = new Intent();
				// Relies on data and entities sharing indexes; the cast throws ClassCastException
				// unless SchoolInfo implements Serializable.
				i.putExtra("schoolInfo", (Serializable)entities.get(position));
				setResult(21, i);
				finish();
			}
		});
		mEditText_keyword.addTextChangedListener(new TextWatcher() {
					@Override
					public void onTextChanged(CharSequence s, int start,
							int before, int count) {
						// Fires on every edit; edits made while a request is pending are dropped,
						// so the list can show results for an earlier keyword until the next
						// change.
						getDataForNet(s.toString());
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {

					}

					@Override
					public void afterTextChanged(Editable s) {

					}
				});
		// Set after the watcher is attached, so this starts the first search with this default
		// keyword.
		mEditText_keyword.setText("南京");
	}

	private void initView() {
		mEditText_keyword = (EditText) findViewById(R.id.keyword);
		mImage_search = (ImageView) findViewById(R.id.search);
		mListView = (ListView) findViewById(R.id.listview);
		mImage_search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The icon searches with trimmed text, while the watcher passes the field text
				// untrimmed.
				String keyword = mEditText_keyword.getText().toString().trim();
				getDataForNet(keyword);
			}
		});
	}

	private Gson gson;

	private void getDataForNet(final String keyword) {
		if (!isNetWait) {
			isNetWait = true;
			// Old results are cleared before sending, so the list stays empty until a reply
			// arrives.
			data.clear();
			entities.clear();
			adapter.notifyDataSetChanged();
			JSONObject jsonRequest = null;
			try {
				jsonRequest = new JSONObject().put("SCHOOL_NAME", keyword);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Log.i(TAG, jsonRequest.toString());
			UploadingUtil.ReturnDataListener myReturnData = new UploadingUtil.ReturnDataListener() {
				@Override
				public void onSuccess() {

				}

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						JSONObject response) {
					// Cleared first so a new search can start even if parsing below throws.
					isNetWait = false;
					try {
						JSONArray resultJson = response
								.getJSONArray("RESULT");
						for (int i = 0; i < resultJson.length(); i++) {
							JSONObject jsonObject = resultJson
									.getJSONObject(i);
							TypeToken<SchoolInfo> typeToken = new TypeToken<SchoolInfo>() {
							};
							// Each RESULT element is turned back into JSON text and mapped by Gson
							// onto SchoolInfo.
							SchoolInfo detail = gson.fromJson(
									jsonObject.toString(),
									typeToken.getType());
							String schoolName = detail.getSchoolName();
							SpannableString s = new SpannableString(schoolName);
							// 关键字按字面匹配，不作正则解析
							Pattern p = Pattern.compile(Pattern.quote(keyword));
							Matcher m = p.matcher(schoolName);
							while (m.find()) {
								int start = m.start();
								int end = m.end();
								// An empty keyword yields a zero-length match at every position;
								// this check skips them, so nothing is coloured.
								if (end > start) {
									s.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.orange)), start, end,
											Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
								}
							}
							data.add(s);
							entities.add(detail);
						}
						adapter.notifyDataSetChanged();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers,
						Throwable throwable, JSONObject errorResponse) {
					// Failure only clears the flag and shows a toast; the list stays empty from
					// the clear made before sending.
					isNetWait = false;
					Toast.makeText(getApplication(), "连接不到服务器！！", Toast.LENGTH_SHORT)
							.show();
				}

				@Override
				public void onFailure() {

				}
			};
			UploadingUtil myUploadingUtil = new UploadingUtil(
					getApplicationContext());
			myUploadingUtil.uploading("/school/list.action",
					jsonRequest.toString(), myReturnData, true);
		}
	}
}
