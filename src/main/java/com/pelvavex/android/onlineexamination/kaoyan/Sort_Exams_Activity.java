/*
 * Shows a three-level expandable tree of study categories for one chosen section and loads each
 * level from the server only when it is first needed. onCreate starts GetDATA_Task, which
 * downloads the section list and the first section's top-level tree; its onPostExecute builds the
 * section-title popup and renders level A through getDataByResult(0). getDataByResult draws
 * children straight from the cached sontree when isgetdata already holds the node id, and
 * otherwise starts GetDATA_Task_BySortList, which stores the downloaded list in the tree and calls
 * getDataByResult again at the same level. Rows are found again later by string tags, and
 * onclick_sort records the tags already expanded so that a second click toggles visibility instead
 * of fetching. The icons on each row open a point detail page or a question-count picker that
 * starts Question_Activity.
 */
package com.pelvavex.android.onlineexamination.kaoyan;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelvavex.android.onlineexamination.kaoyan.entity.Category_Search_Entity;
import com.pelvavex.android.onlineexamination.kaoyan.entity.TypeEntity;
import com.pelvavex.android.onlineexamination.kaoyan.entity.ZhuangXiang_Parameter;
import com.pelvavex.android.onlineexamination.kaoyan.model.HTTP_Tool;
import com.pelvavex.android.onlineexamination.kaoyan.view.PopContentView;
import com.pelvavex.android.onlineexamination.kaoyan.view.Pop_Question_Get_Num;
import com.pelvavex.android.onlineexamination.kaoyan.view.Pop_Question_Submit_ISnull;
import com.pelvavex.android.onlineexamination.kaoyan.view.Pop_Sort_Exams;

import java.util.ArrayList;
import java.util.HashMap;

public class Sort_Exams_Activity extends BaseActivity {
	private LinearLayout sort_view;
	private ImageView head_back;
	private MyOnlineExamination_Application app_data;
	/**
	 * Top-level sections in server order; each node's getSontree() holds its loaded A list, and
	 * that list's nodes hold their B and C lists in turn.
	 */
	private ArrayList<Category_Search_Entity> sort_list;
	private ProgressDialog progressDialog;
	/**
	 * onclick_sort holds the right-area tags of rows that have already been expanded once, and
	 * dierji_list holds the section ids in the same order as sort_list.
	 */
	private ArrayList<String> onclick_sort, dierji_list;
	private Gson gson;
	/**
	 * Id of the section on display; it is sent as the "zid" extra whenever a point page is opened.
	 */
	private String dierji;
	/**
	 * The question-count dialog currently open, kept so that to_Question can close it.
	 */
	private Pop_Question_Get_Num appupdate;
	/**
	 * what value of the Message that PopContentView posts to handler when a section title is
	 * picked.
	 */
	public final static int MSG_TITLE = 1;
	private PopupWindow popTitle;
	/**
	 * Height of the popup's arrow, used as an upward offset so the arrow meets the title bar.
	 */
	private int arrawHeight;
	private TextView tvTitle;
	private PopContentView titleContent;
	private RelativeLayout rlTitle;
	private Handler handler;
	private TypeEntity currentTitle;
	// 指向 专项分类 数组下标
	private int currentSortIndex = 0;
	private ArrayList<TypeEntity> typeTitles = new ArrayList<TypeEntity>();
	// 获取数据，避免重复获取
	private HashMap<String, Boolean> isgetdata = new HashMap<String, Boolean>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This list is created before the background task starts, because GetDATA_Task appends to
		// it.
		dierji_list = new ArrayList<String>();
		app_data = (MyOnlineExamination_Application) getApplicationContext();
		app_data.addmActivities(this);
		setContentView(R.layout.sort_exams_index);
		sort_view = (LinearLayout) findViewById(R.id.sort_exams_sort);
		head_back = (ImageView) findViewById(R.id.head_back);
		head_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dismiss();
				finish();
			}
		});
		View svBody = findViewById(R.id.sv_sort_exams);
		// Closes the title popup on any touch in the scroll body, and returns false so the scroll
		// view still receives the event.
		svBody.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				dismiss();
				return false;
			}
		});

		// The dialog stays up until a render method or an error path dismisses it.
		progressDialog = new ProgressDialog(Sort_Exams_Activity.this);
		progressDialog.setMessage("正在加载，请稍后...");
		progressDialog.show();
		new GetDATA_Task().execute();

	}

	// 关闭 PopupWindow
	private void dismiss() {
		if (popTitle != null && popTitle.isShowing()) {
			popTitle.dismiss();
		}
	}

	/**
	 * Needs a non-empty typeTitles, so it is only called from GetDATA_Task.onPostExecute once
	 * sort_list has at least one entry.
	 */
	private void initPopView() {

		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// A pick of the same title only closes the popup; the tree is rebuilt only when
				// the name differs from the one shown before.
				switch (msg.what) {
				case MSG_TITLE:
					String preTitle = tvTitle.getText().toString();

					currentTitle = (TypeEntity) msg.obj;
					popTitle.dismiss();
					tvTitle.setText(currentTitle.getName());
					if (!preTitle.equals(currentTitle.getName())) {
						updataView();
					}
					break;
				default:
					break;
				}

			}

			// Maps the picked section id back to its index in sort_list through dierji_list,
			// clears every row and asks for that section's level A, which is either read from the
			// cache or fetched.
			private void updataView() {
				dierji = currentTitle.getId();
				currentSortIndex = dierji_list.indexOf(dierji);

				sort_view.removeAllViews();
				getDataByResult(0, null);
			}
		};
		tvTitle = (TextView) findViewById(R.id.tv_title_exam_list);
		rlTitle = (RelativeLayout) findViewById(R.id.rl_title_exam_list);
		titleContent = new PopContentView(Sort_Exams_Activity.this, typeTitles, handler, MSG_TITLE);
		// Starts on the first section, matching currentSortIndex's initial value of 0.
		currentTitle = typeTitles.get(0);
		tvTitle.setText(currentTitle.getName());
		rlTitle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showPop();
			}
		});
	}

	/**
	 * Builds the PopupWindow lazily on the first click and reuses it afterwards; each later click
	 * toggles it between shown and hidden.
	 */
	private void showPop() {
		if (titleContent != null) {
			if (popTitle == null) {
				View view = titleContent.getArrowView();
				arrawHeight = titleContent.getArrowHeight();
				// 需要先testView.measure(0, 0)之后，才能获得宽度高度，否则获得不了
				int w = View.MeasureSpec.makeMeasureSpec(0,
						View.MeasureSpec.UNSPECIFIED);
				int h = View.MeasureSpec.makeMeasureSpec(0,
						View.MeasureSpec.UNSPECIFIED);

				// The arrow view has not been laid out yet, so it is measured with UNSPECIFIED
				// specs to get its natural size.
				view.measure(w, h);
				int popWidth = view.getMeasuredWidth()
						+ getResources().getDimensionPixelSize(
								R.dimen.size_80dp);
				int popHeight = view.getMeasuredHeight()
						+ getResources().getDimensionPixelSize(
								R.dimen.size_20dp);
				// The window is the measured size plus 80dp of width and 20dp of height.
				popTitle = new PopupWindow(view, popWidth, popHeight);

				popTitle.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				titleContent.setCurrentType(currentTitle);
			}

			if (popTitle.isShowing()) {
				popTitle.dismiss();
			} else {
				// Centres the popup under the title: for a 300px popup under a 200px title the x
				// offset is -(300-200)/2 = -50; the y offset lifts it by the arrow height.
				popTitle.showAsDropDown(tvTitle, -(popTitle.getWidth() - tvTitle
						.getMeasuredWidth())
						/ 2, -(arrawHeight));
			}
		}
	}

	/**
	 * levels picks the depth: 0 draws A under the current section, 1 draws B under A row B_j, and
	 * 2 draws C under B row C_j of A row C_h (both 1-based, hence the -1). A cached empty or null
	 * child list shows the "final point" dialog, and an uncached node starts a fetch that calls
	 * back here. Any exception within a level is caught and ignored.
	 */
	public void getDataByResult(int levels, ZhuangXiang_Parameter parameters) {
		// The current section is always looked up through currentSortIndex, so the title handler
		// must update that index before calling with level 0.
		Category_Search_Entity sort_f = sort_list.get(currentSortIndex);
		ArrayList<Category_Search_Entity> new_sort_list;
		switch (levels) {
		case 0:
			try {
				// 获取A级数据
				if (isgetdata.containsKey(sort_f.getId())) {
					new_sort_list = sort_f.getSontree();
					if (new_sort_list == null || new_sort_list.size() == 0) {
						progressDialog.dismiss();
						isNoData();
					} else {
						addView_Sort_A(new_sort_list);
					}
				} else {
					progressDialog.show();
					new GetDATA_Task_BySortList().execute(sort_f.getId(), levels + "", parameters);
				}
			} catch (Exception e) {
			}

			break;
		case 1:
			// 获取B级数据
			try {

				if (isgetdata.containsKey(sort_f.getSontree().get(parameters.getB_j() - 1).getId())) {
					new_sort_list = sort_f.getSontree().get(parameters.getB_j() - 1).getSontree();
					if (new_sort_list == null || new_sort_list.size() == 0) {
						progressDialog.dismiss();
						isNoData();
					} else {
						// Remembering the A tag here makes the next click on that A row toggle the
						// inserted B list instead of fetching again.
						onclick_sort.add(parameters.getA_tag());
						addView_Sort_B(new_sort_list, parameters);
						((ImageView) parameters.getA_item_view().findViewById(R.id.s_e_s_a_icon_img))
								.setBackgroundResource(R.drawable.zx_x);
						parameters.getA_item_view().findViewById(R.id.s_e_s_a_left_bottom).setVisibility(View.VISIBLE);

					}
				} else {
					progressDialog.show();

					new GetDATA_Task_BySortList().execute(sort_f.getSontree().get(parameters.getB_j() - 1).getId(), levels + "",
							parameters);
				}
			} catch (Exception e) {
			}
			break;
		case 2:
			// 获取C级数据
			try {
				if (isgetdata.containsKey(sort_f.getSontree().get(parameters.getC_h() - 1).getSontree()
						.get(parameters.getC_j() - 1).getId())) {
					new_sort_list = sort_f.getSontree().get(parameters.getC_h() - 1).getSontree()
							.get(parameters.getC_j() - 1).getSontree();
					if (new_sort_list == null || new_sort_list.size() == 0) {
						progressDialog.dismiss();
						isNoData();
					} else {
						// Record the B tag so later clicks on this B row toggle its C list.
						onclick_sort.add(parameters.getB_tag());
						addView_Sort_C(new_sort_list, parameters);
						// If the clicked B row is not the last of its siblings, the next B row's
						// top line and this row's point and bottom line turn orange to join the
						// opened branch; e.g. B row 2 of 4 under A row 3 recolours row "3_rl_b_3".
						if (sort_f.getSontree().get(parameters.getC_h() - 1).getSontree().size() != parameters.getC_j()) {
							ImageView iv = (ImageView) ((RelativeLayout) sort_view.findViewWithTag(parameters.getC_h() + "_rl_b_"
									+ (parameters.getC_j() + 1))).findViewById(R.id.s_e_s_b_icon_topline);

							RelativeLayout rl_b_item = (RelativeLayout) sort_view.findViewWithTag(parameters.getC_h() + "_rl_b_"
									+ (parameters.getC_j()));
							iv.setBackgroundColor(Color.parseColor("#fb8700"));

							ImageView icon = (ImageView) rl_b_item.findViewById(R.id.s_e_s_b_icon_point);
							ImageView bottom = (ImageView) rl_b_item.findViewById(R.id.s_e_s_b_icon_bottom);
							icon.setBackgroundResource(R.drawable.zx_h);
							bottom.setBackgroundColor(Color.parseColor("#fb8700"));
						}
					}
				} else {
					progressDialog.show();

					new GetDATA_Task_BySortList().execute(
							sort_f.getSontree().get(parameters.getC_h() - 1).getSontree().get(parameters.getC_j() - 1).getId(),
							levels + "", parameters);
				}
			} catch (Exception e) {
			}

			break;
		default:
			break;

		}
	}

	/**
	 * Rebuilds the whole list from level A; onclick_sort is reset because every B and C row it
	 * referred to is removed here.
	 */
	private void addView_Sort_A(ArrayList<Category_Search_Entity> new_sort_list) {
		sort_view.removeAllViews();
		onclick_sort = new ArrayList<String>();
		int num = 1;
		for (final Category_Search_Entity entity : new_sort_list) {

			RelativeLayout item_a = (RelativeLayout) getLayoutInflater().inflate(R.layout.sort_exams_sort_a, null);
			// The 1-based tag "rl_a_n" lets click handlers find this row again and lets the B list
			// be placed right after it.
			item_a.setTag("rl_a_" + num);
			setPop((ImageView) item_a.findViewById(R.id.s_e_s_a_edit));
			TextView title = (TextView) item_a.findViewById(R.id.s_e_s_a_title);
			title.setText(getName(entity.getName()));
			TextView info = (TextView) item_a.findViewById(R.id.s_e_s_a_sum);
			info.setText(entity.getUsertotalnum() + "/" + entity.getTotalnum() + "道");
			TextView accuracy = (TextView) item_a.findViewById(R.id.s_e_s_a_lv);
			// A null or empty rate is shown as 0%.
			if (entity.getCorr_rate() == null || "".equals(entity.getCorr_rate())) {
				accuracy.setText("正确率 0%");
			} else {
				accuracy.setText("正确率" + entity.getCorr_rate() + "%");
			}
			final RelativeLayout rl_a_right = (RelativeLayout) item_a.findViewById(R.id.s_e_s_a_right);
			rl_a_right.setTag("rl_a_right_" + num);
			rl_a_right.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg1) {
					dismiss();
					// For "rl_a_right_3" the split on underscores gives "3", the 1-based number of
					// this A row.
					String tag = arg1.getTag().toString();
					String[] name_array = tag.split("\\_");
					int j = Integer.parseInt(name_array[name_array.length - 1]);
					if (!onclick_sort.contains(tag)) {
						int childcount = sort_view.getChildCount();
						// Finds the row's current child index, which moves as B lists are inserted
						// above it, and passes index + 1 so the B list can go directly below the
						// row.
						for (int i = 0; i < childcount; i++) {
							View v1 = sort_view.getChildAt(i);
							if (v1.getTag() != null && ("rl_a_" + j).equals(v1.getTag().toString())) {
								ZhuangXiang_Parameter parameters = new ZhuangXiang_Parameter();
								parameters.setB(i + 1, j, tag, v1);
								getDataByResult(1, parameters);
								break;
							}
						}
					} else {
						// Already expanded: only toggle the B list tagged "rl_b_ll_n", switching
						// the A icon between zx_x (open) and zx_y (closed) and showing the left
						// bottom line only while open.
						RelativeLayout rl_a_item_a = (RelativeLayout) sort_view.findViewWithTag("rl_a_" + j);
						LinearLayout s_e_ll = (LinearLayout) sort_view.findViewWithTag("rl_b_ll_" + j);
						if (s_e_ll.getVisibility() == View.GONE) {
							s_e_ll.setVisibility(View.VISIBLE);
							// 根据点击事件，改变A级别的icon属性
							((ImageView) rl_a_item_a.findViewById(R.id.s_e_s_a_icon_img)).setBackgroundResource(R.drawable.zx_x);
							rl_a_item_a.findViewById(R.id.s_e_s_a_left_bottom).setVisibility(View.VISIBLE);
						} else {
							s_e_ll.setVisibility(View.GONE);
							((ImageView) rl_a_item_a.findViewById(R.id.s_e_s_a_icon_img)).setBackgroundResource(R.drawable.zx_y);
							rl_a_item_a.findViewById(R.id.s_e_s_a_left_bottom).setVisibility(View.GONE);
						}
					}
				}
			});
			ImageView point = (ImageView) item_a.findViewById(R.id.s_e_s_a_point);
			point.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Sort_Exams_Activity.this, Sort_Exams_Point_Activity.class);
					intent.putExtra("title", getName(entity.getName()));
					intent.putExtra("stid", entity.getId());
					intent.putExtra("zid", dierji);
					startActivity(intent);
				}
			});
			ImageView edit = (ImageView) item_a.findViewById(R.id.s_e_s_a_edit);
			edit.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// A node with no questions shows the "no data" dialog instead of the count
					// picker.
					if (entity.getTotalnum() != 0) {
						dismiss();
						get_Num(entity.getPid_id());
					} else {
						iszanwu();
					}

				}
			});
			sort_view.addView(item_a);
			// A separator follows every A row, so A rows and lines alternate until B lists are
			// inserted.
			RelativeLayout sort_exams_line = (RelativeLayout) getLayoutInflater().inflate(R.layout.sort_exams_line, null);
			sort_view.addView(sort_exams_line);
			num++;
		}
		progressDialog.dismiss();
	}

	/**
	 * Returns the part after the last underscore: "x_y_z" gives "z", and a name without an
	 * underscore is returned whole.
	 */
	private String getName(String name) {
		String[] name_array = name.split("\\_");
		return name_array[name_array.length - 1];
	}

	private void addView_Sort_B(final ArrayList<Category_Search_Entity> sort_b, final ZhuangXiang_Parameter parameters) {

		// j is the B_i insert position and i is B_j, the 1-based number of the parent A row.
		final int j = parameters.getB_i(), i = parameters.getB_j();
		// Never true when called from getDataByResult, which checks for empty lists first; here it
		// only closes the progress dialog.
		if (sort_b == null || sort_b.size() == 0) {
			progressDialog.dismiss();
			return;
		}

		final LinearLayout s_e_ll = (LinearLayout) getLayoutInflater().inflate(R.layout.sort_exams_linearlayout, null);

		// Matches the "rl_b_ll_n" tag that the A click handler looks up when toggling.
		s_e_ll.setTag("rl_b_ll_" + i);

		int num_b = 1, num_sum = sort_b.size();
		for (final Category_Search_Entity collect_b : sort_b) {
			RelativeLayout rl_b = (RelativeLayout) getLayoutInflater().inflate(R.layout.sort_exams_sort_b, null);
			// Tags are "aNumber_rl_b_bNumber", e.g. "3_rl_b_2", so B rows under different A rows
			// never share a tag.
			rl_b.setTag(i + "_rl_b_" + num_b);
			setPop((ImageView) rl_b.findViewById(R.id.s_e_s_b_edit));
			TextView title = (TextView) rl_b.findViewById(R.id.s_e_s_b_title);
			title.setText(getName(collect_b.getName()));
			TextView info = (TextView) rl_b.findViewById(R.id.s_e_s_b_sum);
			info.setText(collect_b.getUsertotalnum() + "/" + collect_b.getTotalnum() + "道");
			TextView accuracy = (TextView) rl_b.findViewById(R.id.s_e_s_b_lv);
			if (collect_b.getCorr_rate() == null || "".equals(collect_b.getCorr_rate())) {
				accuracy.setText("正确率 0%");
			} else {
				accuracy.setText("正确率" + collect_b.getCorr_rate() + "%");
			}
			ImageView bottom = (ImageView) rl_b.findViewById(R.id.s_e_s_b_icon_bottom);
			// The last B row hides its bottom line, since no row follows it.
			if (num_b == num_sum) {
				bottom.setVisibility(View.INVISIBLE);
			}
			final boolean sort_c;
			// A node value of "1" marks a B row with no C level: it gets the zx_d02 icon and a
			// click only shows the "final point" dialog.
			if ("1".equals(collect_b.getNode())) {
				sort_c = false;
			} else {
				sort_c = true;
			}
			ImageView icon = (ImageView) rl_b.findViewById(R.id.s_e_s_b_icon_point);
			if (sort_c) {
				icon.setBackgroundResource(R.drawable.zx_d);
			} else {
				icon.setBackgroundResource(R.drawable.zx_d02);
			}
			RelativeLayout rl_b_right = (RelativeLayout) rl_b.findViewById(R.id.s_e_s_b_right);
			rl_b_right.setTag(i + "_rl_b_right_" + num_b);
			rl_b.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					dismiss();
					if (sort_c) {
						// From "3_rl_b_right_2" the first piece gives h = 3 (A row) and the last
						// gives j = 2 (B row).
						String tag = v.findViewById(R.id.s_e_s_b_right).getTag().toString();
						String[] name_array = tag.split("\\_");
						int j = Integer.parseInt(name_array[name_array.length - 1]);
						int h = Integer.parseInt(name_array[0]);
						RelativeLayout rl_b_item = (RelativeLayout) s_e_ll.findViewWithTag(h + "_rl_b_" + j);

						ImageView icon = (ImageView) rl_b_item.findViewById(R.id.s_e_s_b_icon_point);
						ImageView bottom = (ImageView) rl_b_item.findViewById(R.id.s_e_s_b_icon_bottom);
						if (!onclick_sort.contains(tag)) {
							// 根据点击事件，改变B级别的icon属性
							icon.setBackgroundResource(R.drawable.zx_h);
							bottom.setBackgroundColor(Color.parseColor("#fb8700"));
							// 获取子View
							int childcount = s_e_ll.getChildCount();
							for (int i = 0; i < childcount; i++) {
								View v1 = s_e_ll.getChildAt(i);
								if (v1.getTag() != null && (h + "_rl_b_" + j).equals(v1.getTag().toString())) {
									ZhuangXiang_Parameter parameters1 = new ZhuangXiang_Parameter();
									parameters1.SetC(i, h, j, tag);
									getDataByResult(2, parameters1);
									break;
								}
							}
						} else {
							// Already expanded: toggle the C list tagged "h_s_e_ll_c_j" and
							// recolour its connector lines, orange while open and blue while
							// closed.
							LinearLayout s_e_ll_c = (LinearLayout) s_e_ll.findViewWithTag(h + "_s_e_ll_c_" + j);
							if (s_e_ll_c.getVisibility() == View.GONE) {
								s_e_ll_c.setVisibility(View.VISIBLE);
								// 更改icon图标为展开
								icon.setBackgroundResource(R.drawable.zx_h);
								bottom.setBackgroundColor(Color.parseColor("#fb8700"));
								// For the last B row its own bottom line is shown or removed;
								// otherwise the next B row's top line is recoloured to match.
								if (num_sum == j) {
									bottom.setVisibility(View.VISIBLE);
								} else {
									ImageView iv = (ImageView) ((RelativeLayout) s_e_ll.findViewWithTag(h + "_rl_b_" + (j + 1)))
											.findViewById(R.id.s_e_s_b_icon_topline);
									iv.setBackgroundColor(Color.parseColor("#fb8700"));
								}
							} else {
								s_e_ll_c.setVisibility(View.GONE);
								// 更改icon图标为收起
								icon.setBackgroundResource(R.drawable.zx_d);
								bottom.setBackgroundColor(Color.parseColor("#3e87c5"));
								if (num_sum == j) {
									bottom.setVisibility(View.GONE);
								} else {
									ImageView iv = (ImageView) ((RelativeLayout) s_e_ll.findViewWithTag(h + "_rl_b_" + (j + 1)))
											.findViewById(R.id.s_e_s_b_icon_topline);
									iv.setBackgroundColor(Color.parseColor("#3e87c5"));
								}
							}
						}
					} else {
						isNoData();
					}
				}
			});
			ImageView point = (ImageView) rl_b.findViewById(R.id.s_e_s_b_point);
			point.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Sort_Exams_Activity.this, Sort_Exams_Point_Activity.class);
					intent.putExtra("title", getName(collect_b.getName()));
					intent.putExtra("stid", collect_b.getId());
					intent.putExtra("zid", dierji);
					startActivity(intent);
				}
			});
			ImageView edit = (ImageView) rl_b.findViewById(R.id.s_e_s_b_edit);
			edit.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (collect_b.getTotalnum() != 0) {
						dismiss();
						get_Num(collect_b.getPid_id());
					} else {
						iszanwu();
					}
				}
			});
			s_e_ll.addView(rl_b);
			num_b++;
		}
		// 放在a节点的最后,即放在b节点最前端
		sort_view.addView(s_e_ll, j);
		progressDialog.dismiss();
	}

	private void addView_Sort_C(final ArrayList<Category_Search_Entity> sort_c, final ZhuangXiang_Parameter parameters) {
		// i is the child index of the clicked B row inside its B list, h the A row number and j
		// the B row number.
		int i = parameters.getC_i(), h = parameters.getC_h(), j = parameters.getC_j();
		if (sort_c == null || sort_c.size() == 0) {
			progressDialog.dismiss();
			return;
		}
		LinearLayout s_e_ll_c = (LinearLayout) getLayoutInflater().inflate(R.layout.sort_exams_linearlayout, null);

		s_e_ll_c.setTag(h + "_s_e_ll_c_" + j);
		// 获取b级别的子view
		LinearLayout s_e_ll_b_view = (LinearLayout) sort_view.findViewWithTag("rl_b_ll_" + h);
		// num_b counts the children of the B list before the C list is added, used to tell whether
		// the clicked B row is the last one.
		int num_b = s_e_ll_b_view.getChildCount(), num_c = 1, num_sum = sort_c.size();
		for (final Category_Search_Entity collect_c : sort_c) {
			RelativeLayout rl_c = (RelativeLayout) getLayoutInflater().inflate(R.layout.sort_exams_sort_c, null);
			TextView title = (TextView) rl_c.findViewById(R.id.s_e_s_c_title);
			title.setText(getName(collect_c.getName()));
			TextView info = (TextView) rl_c.findViewById(R.id.s_e_s_c_sum);
			info.setText(collect_c.getUsertotalnum() + "/" + collect_c.getTotalnum() + "道");
			TextView accuracy = (TextView) rl_c.findViewById(R.id.s_e_s_c_lv);
			if (collect_c.getCorr_rate() == null || "".equals(collect_c.getCorr_rate())) {
				accuracy.setText("正确率 0%");
			} else {
				accuracy.setText("正确率" + collect_c.getCorr_rate() + "%");
			}
			// Only the last C row needs its bottom line adjusted.
			if (num_c == num_sum) {
				ImageView bottom = (ImageView) rl_c.findViewById(R.id.s_e_s_c_icon_bottom);
				// a级的最后一个s_e_ll_c
				if (num_b == i + 1) {
					bottom.setVisibility(View.INVISIBLE);

					// 获取b级，并更改样式
					View v1 = s_e_ll_b_view.getChildAt(num_b - 1);
					ImageView bottom_b = (ImageView) v1.findViewById(R.id.s_e_s_b_icon_bottom);
					bottom_b.setVisibility(View.VISIBLE);
					bottom_b.setBackgroundColor(Color.parseColor("#fb8700"));
				}
			}
			ImageView point = (ImageView) rl_c.findViewById(R.id.s_e_s_c_point);
			point.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Sort_Exams_Activity.this, Sort_Exams_Point_Activity.class);
					intent.putExtra("title", getName(collect_c.getName()));
					intent.putExtra("stid", collect_c.getId());
					intent.putExtra("zid", dierji);
					startActivity(intent);
				}
			});
			ImageView edit = (ImageView) rl_c.findViewById(R.id.s_e_s_c_edit);
			edit.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (collect_c.getTotalnum() != 0) {
						dismiss();
						get_Num(collect_c.getPid_id());
					} else {
						iszanwu();
					}
				}
			});
			s_e_ll_c.addView(rl_c);
			num_c++;
		}
		// 放在b节点的最后,即放在B级下面
		s_e_ll_b_view.addView(s_e_ll_c, i + 1);
		progressDialog.dismiss();
	}

	private void setPop(final ImageView edit) {
		edit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				Pop_Sort_Exams pop_Sort_Exams = new Pop_Sort_Exams(Sort_Exams_Activity.this);
				pop_Sort_Exams.show();
			}
		});
	}

	/**
	 * Reuses the generic one-button dialog with the "already the final point" text; its button
	 * only closes it.
	 */
	private void isNoData() {
		final Pop_Question_Submit_ISnull isn = new Pop_Question_Submit_ISnull(Sort_Exams_Activity.this);
		Dialog dia = isn.getmDialog();
		((TextView) dia.findViewById(R.id.appupdate_ok_text)).setText("已是最终考点!");
		isn.show();
		TextView yes = (TextView) dia.findViewById(R.id.s_appupdate_ok_yes);
		yes.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				isn.dismiss();
			}
		});
	}

	/**
	 * Same dialog with the "no data for this point" text, shown for rows whose total count is 0.
	 */
	private void iszanwu() {
		final Pop_Question_Submit_ISnull isn = new Pop_Question_Submit_ISnull(Sort_Exams_Activity.this);
		Dialog dia = isn.getmDialog();
		((TextView) dia.findViewById(R.id.appupdate_ok_text)).setText("此考点暂无数据");
		isn.show();
		TextView yes = (TextView) dia.findViewById(R.id.s_appupdate_ok_yes);
		yes.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				isn.dismiss();
			}
		});
	}

	/**
	 * Offers 10, 20 or 30 questions for the node's pid_id; each choice closes the title popup and
	 * goes to to_Question with that count.
	 */
	private void get_Num(final String pid_id) {
		appupdate = new Pop_Question_Get_Num(Sort_Exams_Activity.this);
		appupdate.show();
		final LinearLayout getnum_10 = (LinearLayout) appupdate.mDialog.findViewById(R.id.q_s_getnum_10);
		final LinearLayout getnum_20 = (LinearLayout) appupdate.mDialog.findViewById(R.id.q_s_getnum_20);
		final LinearLayout getnum_30 = (LinearLayout) appupdate.mDialog.findViewById(R.id.q_s_getnum_30);
		getnum_10.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				to_Question(pid_id, 10, getnum_10);
			}
		});
		getnum_20.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				to_Question(pid_id, 20, getnum_20);
			}
		});
		getnum_30.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				to_Question(pid_id, 30, getnum_30);
			}
		});
	}

	/**
	 * Marks the chosen row with the check drawable, closes the picker and opens Question_Activity
	 * in the special-practice mode with the node id and question count.
	 */
	private void to_Question(String pid_id, int num, LinearLayout getnum) {
		((ImageView) getnum.findViewById(R.id.g_s_getnum_iv)).setBackgroundResource(R.drawable.zx_dg);
		appupdate.dismiss();
		Intent intent = new Intent(Sort_Exams_Activity.this, Question_Activity.class);
		intent.putExtra("iszhuagnxiang", true);
		intent.putExtra("pid_id", pid_id);
		intent.putExtra("nums", num);
		startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * Every menu item exits the program through the application object.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		MyOnlineExamination_Application.getInstance().exitProgram(
				Sort_Exams_Activity.this);

		return true;
	}

	// 获取数据
	class GetDATA_Task extends AsyncTask<String, Integer, String> {
		private String url;
		private String result;
		private String zhuanxiang_url, zhuanxiang_result;

		/**
		 * Runs off the main thread and fills sort_list, dierji_list, typeTitles, dierji and
		 * isgetdata; onPostExecute reads them after this finishes on the main thread.
		 */
		@Override
		protected String doInBackground(String... params) {
			// 专项列表
			gson = new Gson();
			zhuanxiang_url = app_data.getUrl_host() + "/zhuanxiang/index1" + "/sid/" + app_data.getSid();
			zhuanxiang_result = HTTP_Tool.getData(zhuanxiang_url);

			sort_list = gson.fromJson(zhuanxiang_result, new TypeToken<ArrayList<Category_Search_Entity>>() {
			}.getType());
			// 获取A级
			if (sort_list != null && sort_list.size() != 0) {
				for (Category_Search_Entity erji : sort_list) {
					dierji_list.add(erji.getId());
					typeTitles.add(new TypeEntity(erji.getId(), erji.getName()));
				}
				dierji = sort_list.get(currentSortIndex).getId();
				url = app_data.getUrl_host() + "/zhuanxiang/tree" + "/fid/" + dierji + "/sid/" + app_data.getSid();
				result = HTTP_Tool.getData(url);
				ArrayList<Category_Search_Entity> new_sort_list = gson.fromJson(result, new TypeToken<ArrayList<Category_Search_Entity>>() {
				}.getType());
				// 添加B级列表
				sort_list.get(currentSortIndex).setSontree(new_sort_list);
				if (new_sort_list != null) {
					isgetdata.put(sort_list.get(currentSortIndex).getId(), true);
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// The tree is drawn only when the section list has at least one entry; initPopView has
			// to run first because it sets up the title state.
			if (sort_list != null && sort_list.size() != 0) {
				initPopView();
				getDataByResult(0, null);
			} else {
				progressDialog.dismiss();
				Toast.makeText(Sort_Exams_Activity.this, " 数据错误! ", Toast.LENGTH_SHORT).show();
			}
		}
	}

	// 获取数据
	class GetDATA_Task_BySortList extends AsyncTask<Object, Integer, String> {
		private String url;
		private String result;
		private String fid;
		private String level;
		private ZhuangXiang_Parameter parameter;

		@Override
		protected String doInBackground(Object... params) {
			gson = new Gson();
			fid = (String) params[0];
			level = (String) params[1];
			parameter = (ZhuangXiang_Parameter) params[2];
			try {
				url = app_data.getUrl_host() + "/zhuanxiang/tree" + "/fid/" + fid + "/sid/" + app_data.getSid();
				result = HTTP_Tool.getData(url);
				ArrayList<Category_Search_Entity> new_sort_list = gson.fromJson(result,
						new TypeToken<ArrayList<Category_Search_Entity>>() {
						}.getType());
				// The fetched list is attached to the same node that getDataByResult looks up for
				// this level, so the cache check finds it on the next pass.
				Category_Search_Entity sort_f = sort_list.get(currentSortIndex);
				// 判断level
				switch (Integer.parseInt(level)) {
				case 0:
					sort_f.setSontree(new_sort_list);
					break;
				case 1:
					sort_f.getSontree().get(parameter.getB_j() - 1).setSontree(new_sort_list);
					break;

				case 2:
					sort_f.getSontree().get(parameter.getC_h() - 1).getSontree().get(parameter.getC_j() - 1).setSontree(new_sort_list);
					break;
				}
				// Marking the id even for an empty list makes the next getDataByResult call take
				// the cached branch and show the "final point" dialog rather than fetch again.
				if (new_sort_list != null) {
					isgetdata.put(fid, true);
				}

			} catch (Exception e) {
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// Calling getDataByResult again at the same level now takes the cached branch and does
			// not loop, because fid is in isgetdata; a missing fid means the fetch failed.
			if (sort_list != null && isgetdata.containsKey(fid)) {
				getDataByResult(Integer.parseInt(level), parameter);
			} else {
				progressDialog.dismiss();
				Toast.makeText(Sort_Exams_Activity.this, "数据错误!", Toast.LENGTH_SHORT).show();
			}
		}
	}

}
