/*
 * Shows a lazily loaded three-level tree of collected exam topics and lets the user expand nodes
 * or open question practice for one of them. onCreate starts GetDATA_Task, which fetches the
 * top-level list as JSON via Gson, fills the title list and prefetches the children of the
 * selected top-level node. getDataByResult is the single entry for showing a level: if the node's
 * id is in isgetdata it renders the cached children, otherwise it starts GetDATA_Task_BySortList,
 * which stores the fetched children in the tree and calls getDataByResult again with the same
 * arguments. Rows are found later through string tags built from their 1-based positions, and
 * returning from practice reloads the whole tree.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelvavex.android.onlineexamination.kaoyan.entity.Collect_ExamsByList;
import com.pelvavex.android.onlineexamination.kaoyan.entity.TypeEntity;
import com.pelvavex.android.onlineexamination.kaoyan.entity.ZhuangXiang_Parameter;
import com.pelvavex.android.onlineexamination.kaoyan.model.HTTP_Tool;
import com.pelvavex.android.onlineexamination.kaoyan.view.PopContentView;
import com.pelvavex.android.onlineexamination.kaoyan.view.Pop_Question_Submit_ISnull;

import java.util.ArrayList;
import java.util.HashMap;

public class Collect_Exams_Activity extends BaseActivity {
	/**
	 * The message code PopContentView is given in initPopView; the handler treats a message with
	 * it as a chosen title carrying a TypeEntity in obj.
	 */
	public static final int MSG_TITLE = 1;
	private Handler handler;
	private TextView tvTitle;
	private RelativeLayout rlTitle;
	private PopContentView titleContent;
	/**
	 * One entry per top-level node, in the same order as sort_list and dierji_list; all three are
	 * rebuilt together by GetDATA_Task.
	 */
	private ArrayList<TypeEntity> typeTitles = new ArrayList<TypeEntity>();
	private TypeEntity currentTitle;
	private PopupWindow popTitle;
	/**
	 * Passed as a negative y offset in showPop, so the popup is lifted by the height of its arrow.
	 */
	private int arrawHeight;
	
	private LinearLayout sort_view;
	private ImageView head_back;
	private Gson gson;
	private MyOnlineExamination_Application app_data;
	/**
	 * Tree root: each node's children hang off getSontree and are filled only when first opened.
	 * Stays null until a load returns a non-empty list, and onPostExecute uses that to tell
	 * success from failure.
	 */
	private ArrayList<Collect_ExamsByList> sort_list;
	private ProgressDialog progressDialog;
	/**
	 * Top-level ids in sort_list order, so indexOf on a chosen title's id gives the matching
	 * selectedIndex.
	 */
	private ArrayList<String> dierji_list=new ArrayList<String>();
	private  String dierji;
	/**
	 * Index into sort_list of the top-level node being shown; every lookup in getDataByResult and
	 * the fetch task starts from sort_list.get(selectedIndex). It is kept across reloads.
	 */
	private int selectedIndex=0;
	/**
	 * Tags of right-hand click areas whose children are already in the view; a second click on
	 * such a tag toggles visibility instead of fetching. Reset whenever addView_Sort_A rebuilds
	 * the list.
	 */
	private ArrayList<String> onclick_sort;
	/**
	 * Only key presence matters, the stored value is always true; keys are node ids and are
	 * cleared on a full reload because the nodes are replaced.
	 */
	private HashMap<String, Boolean> isgetdata=new HashMap<String, Boolean>();//判断是否获取数据根据id是否存在,若存在则不获取
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app_data=(MyOnlineExamination_Application)getApplicationContext();
		setContentView(R.layout.sort_exams_index);
		sort_view=(LinearLayout)findViewById(R.id.sort_exams_sort);
		head_back=(ImageView)findViewById(R.id.head_back);
		head_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				finish();
			}
		});
		View svBody=findViewById(R.id.sv_sort_exams);
		// Any touch on the scroll body closes the title popup; returning false lets the scroll
		// view still handle the gesture.
		svBody.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				dismiss();
				return false;
			}
		});
		// Dismissed by the addView_Sort_* methods once rows are added, or by the error branches of
		// the tasks.
		progressDialog=new ProgressDialog(this);
		progressDialog.setMessage("正在加载，请稍后...");
		progressDialog.show();
		new GetDATA_Task().execute();
	}
	
	private void dismiss(){
		// popTitle is created lazily in showPop, so it can be null here.
		if (popTitle!=null && popTitle.isShowing()) {
			popTitle.dismiss();
		}
	}
	
	private void showPop(){
		if (titleContent!=null) {
			// The popup is built once; later calls only toggle it. Measuring with UNSPECIFIED
			// gives the content's natural size, which is then padded by the two dimension
			// resources.
			if (popTitle==null) {
				View view=titleContent.getArrowView();
				arrawHeight=titleContent.getArrowHeight();
				int w=MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
				int h=MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
				view.measure(w, h);
				int popWidth=view.getMeasuredWidth()+ getResources().getDimensionPixelSize(R.dimen.size_80dp);
				int popHeight=view.getMeasuredHeight()+getResources().getDimensionPixelSize(R.dimen.size_20dp);
				popTitle=new PopupWindow(view, popWidth, popHeight);
				popTitle.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				// The current title is pushed into the content only at creation; later choices
				// come back through the handler.
				titleContent.setCurrentType(currentTitle);
			}
			if (popTitle.isShowing()) {
				popTitle.dismiss();
			}else {
                // The x offset centers the popup under the title: with a 300 px popup and a 100 px
                // title, -(300 - 100) / 2 = -100, moving it 100 px left so both centers line up.
                popTitle.showAsDropDown(tvTitle,-(popTitle.getWidth() - tvTitle.getMeasuredWidth()) / 2, -arrawHeight);
			}
		}
	}
	
	/**
	 * Called from GetDATA_Task.onPostExecute only when sort_list is set, which happens only for a
	 * non-empty list, so typeTitles.get(selectedIndex) has entries to read.
	 */
	private void initPopView(){
		handler=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_TITLE:
					// The old text is captured before it is replaced so the tree is rebuilt only
					// when a different title was picked.
					String preTitle=tvTitle.getText().toString();
					currentTitle=(TypeEntity) msg.obj;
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

			// Maps the chosen id to its index, clears all rows and asks for level 0, which fetches
			// the node's children if they are not cached yet.
			private void updataView() {
				dierji=currentTitle.getId();
				selectedIndex=dierji_list.indexOf(dierji);
				sort_view.removeAllViews();
				getDataByResult(0,null);
			}
		};
		tvTitle=(TextView)findViewById(R.id.tv_title_exam_list);
		rlTitle=(RelativeLayout)findViewById(R.id.rl_title_exam_list);
		titleContent=new PopContentView(this, typeTitles, handler, MSG_TITLE);
		currentTitle=typeTitles.get(selectedIndex);
		tvTitle.setText(currentTitle.getName());
		
		rlTitle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showPop();
			}
		});
	}
    
	/**
	 * Level 0 shows the children of the selected top-level node; level 1 the children of the A row
	 * at getB_j; level 2 the children of the B row at getC_j under A row getC_h. Those positions
	 * are 1-based, hence every -1.
	 */
	private void getDataByResult(int level,ZhuangXiang_Parameter parameter){
		Collect_ExamsByList sort_f=sort_list.get(selectedIndex);//一级
		ArrayList<Collect_ExamsByList> new_sort_list;
		switch (level) {
		case 0:
			try {
				// On a cache miss the fetch task stores the children at this same path, marks the
				// id and calls back here, so the second pass takes this branch.
				if (isgetdata.containsKey(sort_f.getId())) {
					new_sort_list=sort_f.getSontree();
					if (new_sort_list==null || new_sort_list.size()==0) {
						progressDialog.dismiss();
						isNoData();
					}else {
						addView_Sort_A(new_sort_list);
					}
				}else {
					progressDialog.show();
					new GetDATA_Task_BySortList().execute(sort_f.getId(),""+level,parameter);
				}
			} catch (Exception e) {
			}
			break;
		case 1:	
			try {
				if (isgetdata.containsKey(sort_f.getSontree().get(parameter.getB_j()-1).getId())) {
					new_sort_list=sort_f.getSontree().get(parameter.getB_j()-1).getSontree();
					if (new_sort_list==null || new_sort_list.size()==0) {
						progressDialog.dismiss();
						isNoData();
					}else {
						// Recording the A row's tag makes the next click on it toggle the list
						// already added instead of fetching again.
						onclick_sort.add(parameter.getA_tag());
						addView_Sort_B(new_sort_list, parameter);
						((ImageView)parameter.getA_item_view().findViewById(R.id.s_e_s_a_icon_img)).setBackgroundResource(R.drawable.zx_x);
						((ImageView)parameter.getA_item_view().findViewById(R.id.s_e_s_a_left_bottom)).setVisibility(View.VISIBLE);
					}
				}else {
					progressDialog.show();
					new GetDATA_Task_BySortList().execute(sort_f.getSontree().get(parameter.getB_j()-1).getId(),""+level,parameter);
				}
			} catch (Exception e) {
			}	
			break;
		case 2:
			try {
				if (isgetdata.containsKey(sort_f.getSontree().get(parameter.getC_h()-1).getSontree().get(parameter.getC_j()-1).getId())) {
					new_sort_list=sort_f.getSontree().get(parameter.getC_h()-1).getSontree().get(parameter.getC_j()-1).getSontree();
					if (new_sort_list==null || new_sort_list.size()==0) {
						progressDialog.dismiss();
						isNoData();
					}else {
						onclick_sort.add(parameter.getB_tag());
						addView_Sort_C(new_sort_list, parameter);
						// Unless the opened B row is the last one, the connector is continued in
						// the expanded color: for getC_h 2 and getC_j 2 of 4 rows, the top line of
						// row "2_rl_b_3" and the point and bottom line of row "2_rl_b_2" are
						// recolored.
						if (sort_f.getSontree().get(parameter.getC_h()-1).getSontree().size()!=parameter.getC_j()) {
							RelativeLayout rl_b_item=(RelativeLayout)sort_view.findViewWithTag(parameter.getC_h()+"_rl_b_"+(parameter.getC_j()+1));
							ImageView icon=(ImageView)rl_b_item.findViewById(R.id.s_e_s_b_icon_topline);
							RelativeLayout rl_b_item1=(RelativeLayout)sort_view.findViewWithTag(parameter.getC_h()+"_rl_b_"+(parameter.getC_j()));
							icon.setBackgroundColor(Color.parseColor("#fb8700"));
							ImageView icon_point=(ImageView)rl_b_item1.findViewById(R.id.s_e_s_b_icon_point);
							ImageView bottom=(ImageView)rl_b_item1.findViewById(R.id.s_e_s_b_icon_bottom);
							icon_point.setBackgroundResource(R.drawable.zx_h);
							bottom.setBackgroundColor(Color.parseColor("#fb8700"));
						}
					}
				}else {
					progressDialog.show();
					new GetDATA_Task_BySortList().execute(sort_f.getSontree().get(parameter.getC_h()-1).getSontree().get(parameter.getC_j()-1).getId(),""+level,parameter);
				}
			} catch (Exception e) {
			}	
			break;
		}	
	}
	
	/**
	 * Rows are tagged "rl_a_" plus their 1-based number and each is followed by a separator, so
	 * before anything expands the children of sort_view alternate row, line.
	 */
	private void addView_Sort_A(ArrayList<Collect_ExamsByList> new_sort_list){
		sort_view.removeAllViews();
		onclick_sort=new ArrayList<String>();
		int num=1;
		for (final Collect_ExamsByList entity:new_sort_list) {
			final RelativeLayout item_a=(RelativeLayout)getLayoutInflater().inflate(R.layout.sort_collect_exams_sort_a, null);
			item_a.setTag("rl_a_"+num);
			TextView rl_a_title=(TextView)item_a.findViewById(R.id.s_e_s_a_title);
			rl_a_title.setText(entity.getName());
			TextView rl_a_sum=(TextView)item_a.findViewById(R.id.s_e_s_a_sum);
			rl_a_sum.setText(entity.getFacet()+"道试题");
			final RelativeLayout rl_a_right=(RelativeLayout)item_a.findViewById(R.id.s_e_s_a_right);
			rl_a_right.setTag("rl_a_right_"+num);
			rl_a_right.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
					String tag=v.getTag().toString();
					// A tag such as "rl_a_right_3" splits on underscores, and the last piece gives
					// the row number 3.
					String[] name_array=tag.split("\\_");
					final int j=Integer.parseInt(name_array[name_array.length-1]);
					if (!onclick_sort.contains(tag)) {
						//点击事件
						int childcount=sort_view.getChildCount();
						// The row's real position is searched because B lists inserted under
						// earlier rows shift the indexes; e.g. with rows 1 and 2 collapsed, row 2
						// sits at position 2, and i + 1 = 3 is the slot between it and its
						// separator.
						for (int i = 0; i < childcount; i++) {
							View v1=sort_view.getChildAt(i);
							if (v1.getTag()!=null && ("rl_a_"+j).equals(v1.getTag().toString())) {
								ZhuangXiang_Parameter parameter=new ZhuangXiang_Parameter();
								parameter.setB(i+1, j, tag, v1);
								getDataByResult(1,parameter);
							    break;	
							}
						}
					}else {
						//直接显示
						RelativeLayout rl_a_item_a=(RelativeLayout)sort_view.findViewWithTag("rl_a_"+j);
						LinearLayout s_e_ll=(LinearLayout)sort_view.findViewWithTag("rl_b_ll_"+j);
						if (s_e_ll.getVisibility()==View.GONE) {
							s_e_ll.setVisibility(View.VISIBLE);
							((ImageView)rl_a_item_a.findViewById(R.id.s_e_s_a_icon_img)).setBackgroundResource(R.drawable.zx_x);
							((ImageView)rl_a_item_a.findViewById(R.id.s_e_s_a_left_bottom)).setVisibility(View.VISIBLE);
						}else {
							s_e_ll.setVisibility(View.GONE);
							((ImageView)rl_a_item_a.findViewById(R.id.s_e_s_a_icon_img)).setBackgroundResource(R.drawable.zx_y);
							((ImageView)rl_a_item_a.findViewById(R.id.s_e_s_a_left_bottom)).setVisibility(View.GONE);
						}
					}
				}
			});
			ImageView edit=(ImageView)item_a.findViewById(R.id.s_e_s_a_edit);//做题
			edit.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// A node with zero questions gets the no-data dialog; otherwise the practice
					// screen opens with request code 123, which onActivityResult answers with a
					// full reload.
					if (entity.getFacet()!=0) {
						Intent intent=new Intent(Collect_Exams_Activity.this,Collect_Question_Activity.class);
						intent.putExtra("iscollect_exams", true);
						intent.putExtra("isanswer", true);
						intent.putExtra("pid_id", entity.getPid_id());//得到id
						startActivityForResult(intent, 123);	
					}else {
						iszanwu();
					}
				}
			});
			sort_view.addView(item_a);
			RelativeLayout sort_exams_line=(RelativeLayout)getLayoutInflater().inflate(R.layout.sort_exams_line, null);
			sort_view.addView(sort_exams_line);
			num++;
		}
		progressDialog.dismiss();
	}
	
	/**
	 * Here j is the position in sort_view where the list goes and i is the A row number used in
	 * every tag: the list is "rl_b_ll_" plus i, and rows are i + "_rl_b_" + n, numbered from 1.
	 */
	private void addView_Sort_B(ArrayList<Collect_ExamsByList> sort_b,ZhuangXiang_Parameter parameter){
		final int j=parameter.getB_i();
		final int i=parameter.getB_j();
		if (sort_b!=null && sort_b.size()!=0) {
			final LinearLayout s_e_ll=(LinearLayout)getLayoutInflater().inflate(R.layout.sort_exams_linearlayout, null);
			s_e_ll.setTag("rl_b_ll_"+i);
			int num_b=1;
			final int num_sum=sort_b.size();
			for (final Collect_ExamsByList collect_b:sort_b) {
				RelativeLayout rl_b=(RelativeLayout)getLayoutInflater().inflate(R.layout.sort_collect_exams_sort_b, null);
				rl_b.setTag(i+"_rl_b_"+num_b);
				TextView rl_b_title=(TextView)rl_b.findViewById(R.id.s_e_s_b_title);
				rl_b_title.setText(collect_b.getName());
				TextView rl_b_sum=(TextView)rl_b.findViewById(R.id.s_e_s_b_sum);
				rl_b_sum.setText(collect_b.getFacet()+"道试题");
				ImageView bottom=(ImageView)rl_b.findViewById(R.id.s_e_s_b_icon_bottom);
				// The last row hides its bottom line so the connector ends there.
				if (num_b==num_sum) {
					bottom.setVisibility(View.INVISIBLE);
				}
				boolean sort_c=true;
				// A node value of "1" marks a row with no third level: it gets a different point
				// icon and a click only shows the no-data dialog.
				if ("1".equals(collect_b.getNode())) {
					sort_c=false;
				}
				ImageView icon=(ImageView)rl_b.findViewById(R.id.s_e_s_b_icon_point);
				if (sort_c) {
					icon.setBackgroundResource(R.drawable.zx_d);	
				}else {
					icon.setBackgroundResource(R.drawable.zx_d02);
				}	
				final RelativeLayout rl_b_right=(RelativeLayout)rl_b.findViewById(R.id.s_e_s_b_right);
				rl_b_right.setTag(i+"_rl_b_right_"+num_b);
				final boolean has_sort_c=sort_c;
				rl_b.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dismiss();
						if (has_sort_c) {
							// The listener sits on the whole row, so the tag is read from its
							// right-hand child; "2_rl_b_right_3" yields A row h = 2 from the first
							// piece and B row j = 3 from the last.
							String tag=v.findViewById(R.id.s_e_s_b_right).getTag().toString();
							String [] name_array=tag.split("\\_");
							int j=Integer.parseInt(name_array[name_array.length-1]);
							int h=Integer.parseInt(name_array[0]);
							RelativeLayout rl_b_item=(RelativeLayout)s_e_ll.findViewWithTag(h+"_rl_b_"+j);
							ImageView icon=(ImageView)rl_b_item.findViewById(R.id.s_e_s_b_icon_point);
							ImageView bottom=(ImageView)rl_b_item.findViewById(R.id.s_e_s_b_icon_bottom);
							if (!onclick_sort.contains(tag)) {
								//点击事件
								icon.setBackgroundResource(R.drawable.zx_h);
								bottom.setBackgroundColor(Color.parseColor("#fb8700"));
								int childcount=s_e_ll.getChildCount();
								// The row's position within this B list is found by tag because C
								// lists inserted under earlier rows shift positions; SetC gets
								// that position together with h, j and the tag.
								for (int i = 0; i < childcount; i++) {
									View v1=s_e_ll.getChildAt(i);
									if (v1.getTag()!=null && (h+"_rl_b_"+j).equals(v1.getTag().toString())) {
										ZhuangXiang_Parameter parameter=new ZhuangXiang_Parameter();
										parameter.SetC(i,h, j,tag);
										getDataByResult(2, parameter);
										break;	
									}
								}	
							}else {
								LinearLayout s_e_ll_c=(LinearLayout)s_e_ll.findViewWithTag(h+"_s_e_ll_c_"+j);
								//直接显示
								if (s_e_ll_c.getVisibility()==View.GONE) {
									s_e_ll_c.setVisibility(View.VISIBLE);
									icon.setBackgroundResource(R.drawable.zx_h);
									bottom.setBackgroundColor(Color.parseColor("#fb8700"));
									// The last row's bottom line is normally hidden, so it is
									// shown while its C list is open and hidden again when closed;
									// other rows instead recolor the next row's top line.
									if (num_sum==j) {
										bottom.setVisibility(View.VISIBLE);	
									}else {
										RelativeLayout item_b_after=(RelativeLayout)s_e_ll.findViewWithTag(h+"_rl_b_"+(j+1));
										ImageView iv=(ImageView)item_b_after.findViewById(R.id.s_e_s_b_icon_topline);
										iv.setBackgroundColor(Color.parseColor("#fb8700"));
									}
								}else {
									s_e_ll_c.setVisibility(View.GONE);
									icon.setBackgroundResource(R.drawable.zx_d);
									bottom.setBackgroundColor(Color.parseColor("#3e87c5"));
									if (num_sum==j) {
										bottom.setVisibility(View.GONE);	
									}else {
										RelativeLayout item_b_after=(RelativeLayout)s_e_ll.findViewWithTag(h+"_rl_b_"+(j+1));
										ImageView iv=(ImageView)item_b_after.findViewById(R.id.s_e_s_b_icon_topline);
										iv.setBackgroundColor(Color.parseColor("#3e87c5"));
									}
								}
							}
						}else {
							isNoData();
						}
					}
				});
				ImageView edit=(ImageView)rl_b.findViewById(R.id.s_e_s_b_edit);
				edit.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (collect_b.getFacet()!=0) {
							Intent intent=new Intent(Collect_Exams_Activity.this,Collect_Question_Activity.class);
							intent.putExtra("iscollect_exams", true);
							intent.putExtra("isanswer", true);
							intent.putExtra("pid_id", collect_b.getPid_id());//得到id
							startActivityForResult(intent, 123);	
						}else {
							iszanwu();
						}
					}
				});
				s_e_ll.addView(rl_b);
				num_b++;	
			}
			sort_view.addView(s_e_ll,j);
		}
		progressDialog.dismiss();
	}
	
	/**
	 * i is the clicked B row's position in its list, h the A row number and j the B row number;
	 * the C list is tagged h + "_s_e_ll_c_" + j for later toggling.
	 */
	private void addView_Sort_C(ArrayList<Collect_ExamsByList> sort_c,ZhuangXiang_Parameter parameter){
		int i=parameter.getC_i();
		int h=parameter.getC_h();
		int j=parameter.getC_j();
		if (sort_c!=null && sort_c.size()!=0) {
			LinearLayout s_e_ll_c=(LinearLayout)getLayoutInflater().inflate(R.layout.sort_exams_linearlayout, null);
			s_e_ll_c.setTag(h+"_s_e_ll_c_"+j);
		    LinearLayout s_e_ll_b_view=(LinearLayout)sort_view.findViewWithTag("rl_b_ll_"+h);
		    // The child count is read before the C list is inserted, so num_b == i + 1 means the
		    // clicked row is the last child of the B list.
		    int num_b=s_e_ll_b_view.getChildCount();
			int num_c=1;
			int num_sum=sort_c.size();
			for (final Collect_ExamsByList collect_c:sort_c) {
				RelativeLayout rl_c=(RelativeLayout)getLayoutInflater().inflate(R.layout.sort_collect_exams_sort_c, null);
				TextView rl_c_title=(TextView)rl_c.findViewById(R.id.s_e_s_c_title);
				rl_c_title.setText(collect_c.getName());
				TextView rl_c_sum=(TextView)rl_c.findViewById(R.id.s_e_s_c_sum);
				rl_c_sum.setText(collect_c.getFacet()+"道试题");
				if (num_c==num_sum) {
					ImageView bottom=(ImageView)rl_c.findViewById(R.id.s_e_s_c_icon_bottom);
					// For the last C row under the last B row, the C row's own bottom line is
					// hidden and the B row's bottom line, at num_b - 1, is shown in the expanded
					// color; e.g. 3 children with i = 2 gives 3 == 3.
					if (num_b==i+1) {
						bottom.setVisibility(View.INVISIBLE);		
						View v1=s_e_ll_b_view.getChildAt(num_b-1);
						ImageView bottom_b=(ImageView)v1.findViewById(R.id.s_e_s_b_icon_bottom);
						bottom_b.setVisibility(View.VISIBLE);
						bottom_b.setBackgroundColor(Color.parseColor("#fb8700"));
					}
				}
				ImageView edit=(ImageView)rl_c.findViewById(R.id.s_e_s_c_edit);
				edit.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (collect_c.getFacet()!=0) {
							Intent intent=new Intent(Collect_Exams_Activity.this,Collect_Question_Activity.class);
							intent.putExtra("isanswer", true);
							intent.putExtra("iscollect_exams", true);
							intent.putExtra("pid_id", collect_c.getPid_id());
							startActivityForResult(intent, 123);	
						}else {
							iszanwu();
						}
					}
				});
				s_e_ll_c.addView(rl_c);
				num_c++;	
			}
			// Inserting at i + 1 places the C list directly below the row that was clicked.
			s_e_ll_b_view.addView(s_e_ll_c, i+1);	
		}
		progressDialog.dismiss();
	}
	
	/**
	 * Tells the user the node has no deeper level; the text is set before the dialog is shown and
	 * the confirm button closes it.
	 */
	private void isNoData(){
		final Pop_Question_Submit_ISnull isn=new Pop_Question_Submit_ISnull(this);
		Dialog dialog=isn.getmDialog();
		TextView isnull=(TextView)dialog.findViewById(R.id.appupdate_ok_text);
		isnull.setText("已是最终考点!");
		isn.show();
		TextView yes=(TextView)dialog.findViewById(R.id.s_appupdate_ok_yes);
		yes.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				isn.dismiss();
			}
		});
	}
	
	/**
	 * Same dialog as isNoData, with a message for nodes whose question count is zero.
	 */
	private void iszanwu(){
		final Pop_Question_Submit_ISnull isn=new Pop_Question_Submit_ISnull(this);
		Dialog dialog=isn.getmDialog();
		TextView isnull=(TextView)dialog.findViewById(R.id.appupdate_ok_text);
		isnull.setText("此考点暂无数据");
		isn.show();
		TextView yes=(TextView)dialog.findViewById(R.id.s_appupdate_ok_yes);
		yes.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				isn.dismiss();
			}
		});
	}
	
	/**
	 * Runs both requests on a background thread: first the whole top-level list for the session
	 * id, then the children of the node at selectedIndex.
	 */
	class GetDATA_Task extends AsyncTask<String, Integer, String>{
		private String url,result,wq_url,wq_result;
		@Override
		protected String doInBackground(String... params) {
			gson=new Gson();
			try {
				wq_url=app_data.getUrl_host()+"/user/tree/q/1/sid/"+app_data.getSid();
				wq_result=HTTP_Tool.getData(wq_url);
				ArrayList<Collect_ExamsByList> new_list=gson.fromJson(wq_result, new TypeToken<ArrayList<Collect_ExamsByList>>(){}.getType());
				// Shared state is replaced only when the new list is non-empty, so a failed load
				// keeps the previous tree and sort_list.
				if (new_list!=null && new_list.size()!=0) {
					sort_list=new_list;
					dierji_list.clear();
					typeTitles.clear();
					// Cache keys are cleared because the nodes they referred to have just been
					// replaced.
					isgetdata.clear();
					for( Collect_ExamsByList erji:sort_list ){
						dierji_list.add(erji.getId());
						typeTitles.add(new TypeEntity(erji.getId(), erji.getName()));
					}
					
					// selectedIndex is not reset, so after returning from practice the same
					// top-level node is fetched and shown again.
					url=app_data.getUrl_host()+"/user/tree/q/1/fid/"+sort_list.get(selectedIndex).getId()+"/sid/"+app_data.getSid();//一级点击事件
					result=HTTP_Tool.getData(url);
					ArrayList<Collect_ExamsByList> new_sort_list=gson.fromJson(result, new TypeToken<ArrayList<Collect_ExamsByList>>(){}.getType());
					sort_list.get(selectedIndex).setSontree(new_sort_list);
					// The id is cached only for non-null children; otherwise getDataByResult(0)
					// finds no key and fetches the children again.
					if (new_sort_list!=null) {
						isgetdata.put(sort_list.get(selectedIndex).getId(), true);
					}
				}
			} catch (Exception e) {		
			}
			return result;
		}
		@Override
		protected void onPostExecute(String result) {
			// sort_list is non-null after this or any earlier successful load; initPopView then
			// rebuilds the title view from the new typeTitles.
			if (sort_list!=null) {
				initPopView();
				getDataByResult(0,null);
			}else {
				progressDialog.dismiss();
				Toast.makeText(Collect_Exams_Activity.this, "数据错误!", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * Takes the node id, the level as a string and the ZhuangXiang_Parameter in that order,
	 * matching the execute calls in getDataByResult.
	 */
	class GetDATA_Task_BySortList extends AsyncTask<Object, Integer, String>{
		private String url,level,fid;
		private String result;
		private ZhuangXiang_Parameter parameter;
		@Override
		protected String doInBackground(Object... params) {
			gson=new Gson();
			fid=(String)params[0];
			level=(String)params[1];
			parameter=(ZhuangXiang_Parameter)params[2];
			try {
				url=app_data.getUrl_host()+"/user/tree/q/1/fid/"+fid+"/sid/"+app_data.getSid();
				result=HTTP_Tool.getData(url);
				ArrayList<Collect_ExamsByList> new_sort_list=gson.fromJson(result, new TypeToken<ArrayList<Collect_ExamsByList>>(){}.getType());
				Collect_ExamsByList sort_f=sort_list.get(selectedIndex);//一级
				// The children are stored at the same path getDataByResult reads for that level,
				// so its callback finds them there.
				switch (Integer.parseInt(level)) {
				case 0:
					sort_f.setSontree(new_sort_list);
					break;
				case 1:	
					sort_f.getSontree().get(parameter.getB_j()-1).setSontree(new_sort_list);
					break;
				case 2:	
					sort_f.getSontree().get(parameter.getC_h()-1).getSontree().get(parameter.getC_j()-1).setSontree(new_sort_list);
					break;
				default:
					break;
				}
				// Key presence is how onPostExecute decides the fetch succeeded.
				if (new_sort_list!=null) {
					isgetdata.put(fid, true);
				}
			} catch (Exception e) {
			}
			return result;
		}
		@Override
		protected void onPostExecute(String result) {
			// On success, calling back with the same level and parameter now hits the cache and
			// renders the rows.
			if (sort_list!=null && isgetdata.containsKey(fid)) {
				getDataByResult(Integer.parseInt(level),parameter);
			}else {
				progressDialog.dismiss();
				Toast.makeText(Collect_Exams_Activity.this, "数据错误!", Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result from the practice screen triggers a full reload, and addView_Sort_A then
		// rebuilds the list with every level collapsed.
		if (requestCode == 123) {
			progressDialog.show();
			new GetDATA_Task().execute();
		}
	}
}
