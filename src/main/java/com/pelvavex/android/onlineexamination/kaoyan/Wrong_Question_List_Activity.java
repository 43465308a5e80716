/*
 * Shows the user's wrong-question categories as an expandable three-level tree, and opens review
 * or practice screens for a chosen node. GetDATA_Task loads the top-level categories, fills the
 * title popup list and prefetches the children of the first category. getDataByResult either draws
 * a cached branch or starts GetDATA_Task_BySortList, whose onPostExecute calls getDataByResult
 * again with the same level and parameter so the cached path draws it. The fetched tree is kept in
 * sort_list and the isgetdata flags, while expansion state and row positions are carried in view
 * tags and the onclick_sort list. Picking another title in the popup changes sortIndex and
 * rebuilds the tree from level 0.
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
import com.pelvavex.android.onlineexamination.kaoyan.view.Pop_Question_Get_Num;
import com.pelvavex.android.onlineexamination.kaoyan.view.Pop_Question_Submit_ISnull;

import java.util.ArrayList;
import java.util.HashMap;

public class Wrong_Question_List_Activity extends BaseActivity {
	
	private ImageView head_back;
	
	/**
	 * Application object that supplies the server host and sid used in every tree URL.
	 */
	private MyOnlineExamination_Application app_data;
	
	private Gson gson;
	private LinearLayout sort_view;
	/**
	 * Id of the top-level category on screen; it is set from the first category on load and from
	 * the picked title afterwards.
	 */
	private String dierji;//二级分类的一级分类ID
	private ProgressDialog progressDialog;
	/**
	 * One index serves sort_list and dierji_list, because both are filled in the same server
	 * order.
	 */
	private int sortIndex = 0;//一级分类索引值
	/**
	 * Tags of rows whose children have been drawn; a click on a listed tag toggles visibility
	 * instead of fetching. It is reset whenever the level-one rows are rebuilt.
	 */
	private ArrayList<String> onclick_sort;//已点击展开分类那个id
	/**
	 * Category tree from the server; each node's sontree is filled on demand by the tasks below
	 * and reused afterwards.
	 */
	private ArrayList<Collect_ExamsByList> sort_list;
	
	/**
	 * Node ids whose child request parsed to a list, possibly an empty one; the map is keyed by id
	 * alone, so every level checks the same map.
	 */
	private HashMap<String,Boolean> isgetdata = new HashMap<String, Boolean>();
	
	private ArrayList<TypeEntity> typeTitles = new ArrayList<TypeEntity>();//标题list
	/**
	 * Top-level ids in server order, parallel to typeTitles, so indexOf on a picked id yields its
	 * sortIndex.
	 */
	private ArrayList<String> dierji_list = new ArrayList<String>();//二级分类集合
	
	/**
	 * Code that PopContentView is given to send when a title is picked.
	 */
	public static final int MSG_TITLE = 1;
	private RelativeLayout rlTitle;
	private PopupWindow popTitle;
	private TextView tvTitle;
	private PopContentView titleContent;
	private Handler handler;
	/**
	 * Arrow height from PopContentView, used as a negative vertical offset so the popup's arrow
	 * overlaps the title bar.
	 */
	private int arrawHeight;
	private TypeEntity currentTitle;
	
	/**
	 * Count dialog from get_Num, kept so that to_Question can dismiss it.
	 */
	private Pop_Question_Get_Num appupdate;//出题Pop

	/**
	 * Wires the back button and the scroll-to-dismiss listener, then shows the progress dialog and
	 * starts the first load; the dialog stays up until a render or error path dismisses it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app_data=(MyOnlineExamination_Application)getApplicationContext();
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

		//屏幕滑动取消Pop
		View svBody = findViewById(R.id.sv_sort_exams);
		// Returning false lets the scroll view still handle the touch; this listener only closes
		// the title popup.
		svBody.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				dismiss();
				return false;
			}
		});
		
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("正在加载，请稍后...");
		progressDialog.show();
		new GetDATA_Task().execute();
	}
	
	/**
	 * Closes the title popup only if it has been created and is showing; most clicks call it first
	 * so the popup does not stay open over a changed list.
	 */
	private void dismiss(){
		if (popTitle != null && popTitle.isShowing()) {
			popTitle.dismiss();
		}
	}
	
	/**
	 * Must run after GetDATA_Task has filled typeTitles, because it takes the first entry as the
	 * initial title; the handler built here receives the picks from PopContentView.
	 */
	private void initPopView(){
		handler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				switch(msg.what){
					case MSG_TITLE:
							// The old text is read before the change so that picking the same
							// category does not rebuild the tree.
							String preTitle = tvTitle.getText().toString();
							currentTitle = (TypeEntity) msg.obj;
							popTitle.dismiss();
							tvTitle.setText(currentTitle.getName());
							if(!preTitle.equals(currentTitle.getName())){
								updataView();
							}
						break;
					default :
						break;
				}
			}
			
			// Maps the picked id back to its position through dierji_list, clears all drawn rows
			// and redraws level 0, which fetches first if that category's children are not cached.
			private void updataView(){
				dierji = currentTitle.getId();
				sortIndex = dierji_list.indexOf(dierji);
				sort_view.removeAllViews();
				getDataByResult(0,null);
			}
		};
		
		tvTitle = (TextView) findViewById(R.id.tv_title_exam_list);
		rlTitle = (RelativeLayout) findViewById(R.id.rl_title_exam_list);
		
		// PopContentView gets the title list, the handler and MSG_TITLE, so a pick arrives in
		// handleMessage above.
		titleContent = new PopContentView(this, typeTitles,handler ,MSG_TITLE);
		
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
	 * Builds the popup once, sized to the measured arrow view plus 80dp of width and 20dp of
	 * height, then toggles it. The x offset centres it under the title: a 400px popup under a
	 * 200px title gets -(400-200)/2 = -100.
	 */
	private void showPop() {
		if (titleContent != null) {
			if (popTitle == null) {
				View view = titleContent.getArrowView();
				arrawHeight = titleContent.getArrowHeight();
				// UNSPECIFIED specs let the content report its natural size before the popup
				// exists.
				int w = View.MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
				int h = View.MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
				view.measure(w, h);
				int popWidth = view.getMeasuredWidth()+getResources().getDimensionPixelSize(R.dimen.size_80dp);
				int popHeight = view.getMeasuredHeight()+getResources().getDimensionPixelSize(R.dimen.size_20dp);

				popTitle = new PopupWindow(view, popWidth, popHeight);
				popTitle.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				titleContent.setCurrentType(currentTitle);
			}
			if (popTitle.isShowing()) {
				popTitle.dismiss();
			} else {
				popTitle.showAsDropDown(tvTitle, -(popTitle.getWidth() - tvTitle.getMeasuredWidth()) / 2, -arrawHeight);
			}
		}
	}
	
	//根据参数的当前值获取不同的数据进行展示
	private void getDataByResult(int level,ZhuangXiang_Parameter parameter){
		// Level 0 draws the children of the shown category, level 1 the children of a level-one
		// row and level 2 those of a level-two row. Each level checks isgetdata for the target
		// node first. If the node is cached, a non-empty list is drawn and an empty or null one
		// shows the final-point dialog; if not, a fetch starts that calls back here. Any exception
		// is caught and dropped, leaving the views as they were.
		Collect_ExamsByList sort_f = sort_list.get(sortIndex);//一级分类
		ArrayList<Collect_ExamsByList> new_sort_list;
		switch(level){
			case 0:
				try{
					//判断是否获取过数据
					if(isgetdata.containsKey(sort_f.getId())){
						//已获取过
						new_sort_list = sort_f.getSontree();
						//判断是否有数据
						if(new_sort_list!=null&&new_sort_list.size()!=0){
							addView_Sort_A(new_sort_list);
						}else{
							progressDialog.dismiss();
							isNoData();
						}		
					}else{
						// The level travels as a string and is parsed back in the task, which
						// re-enters this method with it.
						progressDialog.show();
						//未获取过,重新获取数据
						new GetDATA_Task_BySortList().execute(sort_f.getId(),""+level,parameter);
					}
				
				}catch(Exception e){					
				}
				break;
			case 1:
				try{
					// getB_j() is used as the 1-based number of the clicked level-one row, so a
					// value of 1 reads sontree index 0.
					if(isgetdata.containsKey(sort_f.getSontree().get(parameter.getB_j()-1).getId())){
						//已获取过
						new_sort_list = sort_f.getSontree().get(parameter.getB_j()-1).getSontree();
						//判断是否有数据
						if(new_sort_list!=null&&new_sort_list.size()!=0){
							// Recording the row tag before drawing makes the next click on that
							// row toggle the inserted block instead of fetching again.
							onclick_sort.add(parameter.getA_tag());
							addView_Sort_B(new_sort_list,parameter);
							//展开箭头变换
							((ImageView)parameter.getA_item_view().findViewById(R.id.s_e_s_a_icon_img)).setBackgroundResource(R.drawable.zx_x);
							((ImageView)parameter.getA_item_view().findViewById(R.id.s_e_s_a_left_bottom)).setVisibility(View.VISIBLE);
						}else{
							progressDialog.dismiss();
							isNoData();
						}	
							
					}else{
						progressDialog.show();
						//未获取过,重新获取数据
						new GetDATA_Task_BySortList().execute(sort_f.getSontree().get(parameter.getB_j()-1).getId(),""+level,parameter);
					}
				
				}catch(Exception e){					
				}
				break;
			case 2:
				try{
					// getC_h() selects the level-one row and getC_j() the level-two row under it,
					// both counted from 1.
					if(isgetdata.containsKey(sort_f.getSontree().get(parameter.getC_h()-1).getSontree().get(parameter.getC_j()-1).getId())){
						//已获取过
						new_sort_list = sort_f.getSontree().get(parameter.getC_h()-1).getSontree().get(parameter.getC_j()-1).getSontree();
						//判断是否有数据
						if(new_sort_list!=null&&new_sort_list.size()!=0){
							onclick_sort.add(parameter.getB_tag());
							addView_Sort_C(new_sort_list,parameter);
							// This runs only when the expanded row has a following sibling. With
							// three siblings and a getC_j() of 2, row h_rl_b_3 gets its top line
							// coloured so the orange connector runs down to it; the last row is
							// handled inside addView_Sort_C instead.
							if(sort_f.getSontree().get(parameter.getC_h()-1).getSontree().size()!=parameter.getC_j()){
								ImageView iv = (ImageView) ((RelativeLayout)sort_view.findViewWithTag(parameter.getC_h()+"_rl_b_"+(parameter.getC_j()+1))).findViewById(R.id.s_e_s_b_icon_topline);
								RelativeLayout rl_b_item =(RelativeLayout) sort_view.findViewWithTag(parameter.getC_h()+"_rl_b_"+parameter.getC_j());
								iv.setBackgroundColor(Color.parseColor("#fb8700"));
								ImageView icon = (ImageView) rl_b_item.findViewById(R.id.s_e_s_b_icon_point);
								ImageView bottom = (ImageView) rl_b_item.findViewById(R.id.s_e_s_b_icon_bottom);
								icon.setBackgroundResource(R.drawable.zx_h);
								bottom.setBackgroundColor(Color.parseColor("#fb8700"));
							}
						}else{
							progressDialog.dismiss();
							isNoData();
						}
					}else{
						progressDialog.show();
						//未获取过,重新获取数据
						new GetDATA_Task_BySortList().execute(sort_f.getSontree().get(parameter.getC_h()-1).getSontree().get(parameter.getC_j()-1).getId(),""+level,parameter);
					}
			
				}catch(Exception e){
				
				}
				break;
		}
	}

	//设置一级分类id展示
	private void addView_Sort_A(ArrayList<Collect_ExamsByList> new_sort_list){
		// Rebuilds the level-one list from scratch. Rows are numbered from 1 and tagged rl_a_N,
		// and each is followed by a separator view, so row N sits at child index 2(N-1) until
		// blocks are inserted.
		sort_view.removeAllViews();		
		onclick_sort = new ArrayList<String>();
		//添加布局
		int num = 1;
		for(final Collect_ExamsByList entity : new_sort_list){
			RelativeLayout item_a = (RelativeLayout)getLayoutInflater().inflate(R.layout.sort_wrong_question_list_sort_a, null);
			item_a.setTag("rl_a_"+num);
		
			TextView rl_a_title = (TextView)item_a.findViewById(R.id.s_e_s_a_title);
			rl_a_title.setText(entity.getName());
			TextView rl_a_sum = (TextView)item_a.findViewById(R.id.s_e_s_a_sum);
			rl_a_sum.setText(entity.getFacet()+"道试题");
			
			RelativeLayout rl_a_right = (RelativeLayout)item_a.findViewById(R.id.s_e_s_a_right);
			rl_a_right.setTag("rl_a_right_"+num);
			rl_a_right.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();// pop取消
					String tag = v.getTag().toString();
					// Splitting rl_a_right_3 on underscores gives rl, a, right, 3, so j is the row
					// number 3.
					String[] name_array = tag.split("\\_");
					int j = Integer.parseInt(name_array[name_array.length - 1]);
					if (!onclick_sort.contains(tag)) {
						// The row's current child position is searched for because blocks inserted
						// above it shift it. With no expansions, row 3 is child 4, so its block is
						// inserted at 5, between the row and its separator.
						int childcount = sort_view.getChildCount();
						for (int i = 0; i < childcount; i++) {
							View v1 = sort_view.getChildAt(i);
							if (v1.getTag() != null
									&& ("rl_a_" + j).equals(v1.getTag()
											.toString())) {
								ZhuangXiang_Parameter parameter = new ZhuangXiang_Parameter();
								parameter.setB(i + 1, j, tag, v1);
								getDataByResult(1, parameter);
								return;
							}
						}
					} else {
						// 已展开
						RelativeLayout rl_a_item_a = (RelativeLayout) sort_view
								.findViewWithTag("rl_a_" + j);
						// The block to toggle is the one addView_Sort_B tagged rl_b_ll_N for this
						// row; the arrow icon and the left line follow its visibility.
						LinearLayout s_e_ll = (LinearLayout) sort_view
								.findViewWithTag("rl_b_ll_" + j);
						if (s_e_ll.getVisibility() == View.GONE) {
							s_e_ll.setVisibility(View.VISIBLE);
							// 展开箭头变换
							((ImageView) rl_a_item_a
									.findViewById(R.id.s_e_s_a_icon_img))
									.setBackgroundResource(R.drawable.zx_x);
							((ImageView) rl_a_item_a
									.findViewById(R.id.s_e_s_a_left_bottom))
									.setVisibility(View.VISIBLE);
						} else {
							s_e_ll.setVisibility(View.GONE);
							((ImageView) rl_a_item_a
									.findViewById(R.id.s_e_s_a_icon_img))
									.setBackgroundResource(R.drawable.zx_y);
							((ImageView) rl_a_item_a
									.findViewById(R.id.s_e_s_a_left_bottom))
									.setVisibility(View.GONE);
						}
					}
				}
			});
			
			ImageView point = (ImageView)item_a.findViewById(R.id.s_e_s_a_select);
			point.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// A facet of zero means the node has no questions, so the no-data dialog is
					// shown instead of opening the review screen.
					if(entity.getFacet()!=0){
						Intent intent = new Intent(Wrong_Question_List_Activity.this, Wrong_Question_Activity.class);
						intent.putExtra("iswrong_question", true);
						intent.putExtra("isanswer", true);
						intent.putExtra("pid_id", entity.getPid_id());
						startActivity(intent);
					}else{
						iszanwu();
					}
				}
			});
			
			// Opens the count picker, which then starts practice for this node.
			ImageView edit = (ImageView)item_a.findViewById(R.id.s_e_s_a_edit);
			edit.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if(entity.getFacet()!=0){
						dismiss();
						get_Num(entity.getPid_id());
					}else{
						iszanwu();
					}
				}
			});
		
			sort_view.addView(item_a);
			
			RelativeLayout sort_exams_line = (RelativeLayout)getLayoutInflater().inflate(R.layout.sort_exams_line, null);
			sort_view.addView(sort_exams_line);
			
			num++;
		}
		progressDialog.dismiss();//关闭进度条
	}
	
	//设置二级分类id展示
	private void addView_Sort_B(ArrayList<Collect_ExamsByList> sort_b,final ZhuangXiang_Parameter parameter){
		// The parameter is unpacked into crossed names: j holds getB_i(), the child index in
		// sort_view where the block goes, and i holds getB_j(), the row number used in every tag
		// of this block.
		final int j = parameter.getB_i();
		final int i = parameter.getB_j();
		if(sort_b==null||sort_b.size()==0){
			progressDialog.dismiss();//关闭进度条
			return;
		}
		final LinearLayout s_e_ll = (LinearLayout)getLayoutInflater().inflate(R.layout.sort_exams_linearlayout, null);
		// The tag rl_b_ll_N lets the level-one toggle and addView_Sort_C find this block by row
		// number.
		s_e_ll.setTag("rl_b_ll_"+i);
		
		int num_b = 1;
		final int num_sum = sort_b.size();
		for(final Collect_ExamsByList collect_b: sort_b){
			RelativeLayout rl_b = (RelativeLayout)getLayoutInflater().inflate(R.layout.sort_wrong_question_list_sort_b, null);
			// Rows are tagged N_rl_b_M with M counted from 1, so level-two rows under different
			// level-one rows keep distinct tags.
			rl_b.setTag(i+"_rl_b_"+num_b);
		
			TextView rl_b_title = (TextView)rl_b.findViewById(R.id.s_e_s_b_title);
			rl_b_title.setText(collect_b.getName());
			TextView rl_b_sum = (TextView)rl_b.findViewById(R.id.s_e_s_b_sum);
			rl_b_sum.setText(collect_b.getFacet()+"道试题");
			
			ImageView bottom=(ImageView)rl_b.findViewById(R.id.s_e_s_b_icon_bottom);
			// The last row has no following sibling, so its bottom connector starts hidden.
			if(num_b==num_sum){
				bottom.setVisibility(View.INVISIBLE);
			}
			final boolean sort_c;//判断一级分类下的二级分类是否存在三级分类，存在结果为真
			// A node value of "1" marks a leaf; any other value, null included, is treated as
			// having a third level.
			if("1".equals(collect_b.getNode())){
				sort_c = false;//已经是最终考点,无三级分类
			}else{
				sort_c = true;//不是最终考点,存在三级分类
			}
			
			ImageView icon = (ImageView)rl_b.findViewById(R.id.s_e_s_b_icon_point);
			if(sort_c){
				icon.setBackgroundResource(R.drawable.zx_d);
			}else{
				icon.setBackgroundResource(R.drawable.zx_d02);
			}
			
			RelativeLayout rl_b_right = (RelativeLayout)rl_b.findViewById(R.id.s_e_s_b_right);
			rl_b_right.setTag(i+"_rl_b_right_"+num_b);
			// The whole row is clickable, but only rows with a third level expand; leaves show the
			// final-point dialog.
			rl_b.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dismiss();
					if(sort_c){
						// The tag 2_rl_b_right_3 splits into 2, rl, b, right, 3, so h is the
						// level-one number 2 and j the row number 3. This j and the loop's i
						// shadow the outer locals of the same names.
						String tag = v.findViewById(R.id.s_e_s_b_right).getTag().toString();
						String[] name_array = tag.split("\\_");
						int j = Integer.parseInt(name_array[name_array.length-1]);
						int h = Integer.parseInt(name_array[0]);
						RelativeLayout rl_b_item =(RelativeLayout) s_e_ll.findViewWithTag(h+"_rl_b_"+j);
						ImageView icon = (ImageView)rl_b_item.findViewById(R.id.s_e_s_b_icon_point);
						ImageView bottom = (ImageView)rl_b_item.findViewById(R.id.s_e_s_b_icon_bottom);
						
						if(!onclick_sort.contains(tag)){
							icon.setBackgroundResource(R.drawable.zx_h);
							bottom.setBackgroundColor(Color.parseColor("#fb8700"));
							// The row's index inside this block is searched for because blocks
							// inserted above it move it; addView_Sort_C inserts at that index plus
							// one.
							int childcount = s_e_ll.getChildCount();
							for(int i=0;i<childcount;i++){
								View v1 = s_e_ll.getChildAt(i);
								if(v1.getTag()!=null&&(h+"_rl_b_"+j).equals(v1.getTag().toString())){
									ZhuangXiang_Parameter parameter = new ZhuangXiang_Parameter();
									parameter.SetC(i, h, j, tag);
									getDataByResult(2, parameter);
									break;
								}
							}
						}else{
							//已展开
							LinearLayout s_e_ll_c = (LinearLayout) s_e_ll.findViewWithTag(h+"_s_e_ll_c_"+j);
							// When the block is shown again the connectors turn orange: the last
							// row needs its bottom line made visible, and any other row colours
							// the next row's top line so the line continues past the inserted
							// block.
							if(s_e_ll_c.getVisibility()==View.GONE){
								s_e_ll_c.setVisibility(View.VISIBLE);
								icon.setBackgroundResource(R.drawable.zx_h);
								bottom.setBackgroundColor(Color.parseColor("#fb8700"));
								if(num_sum==j){
									bottom.setVisibility(View.VISIBLE);
								}else{
									ImageView iv = (ImageView) ((RelativeLayout)s_e_ll.findViewWithTag(h+"_rl_b_"+(j+1))).findViewById(R.id.s_e_s_b_icon_topline);
									iv.setBackgroundColor(Color.parseColor("#fb8700"));
								}
							}else{
								// When the block is hidden the connectors go back to blue, and the
								// last row's bottom line is removed.
								s_e_ll_c.setVisibility(View.GONE);
								icon.setBackgroundResource(R.drawable.zx_d);
								bottom.setBackgroundColor(Color.parseColor("#3e87c5"));
								if(num_sum==j){
									bottom.setVisibility(View.GONE);
								}else{
									ImageView iv = (ImageView) ((RelativeLayout)s_e_ll.findViewWithTag(h+"_rl_b_"+(j+1))).findViewById(R.id.s_e_s_b_icon_topline);
									iv.setBackgroundColor(Color.parseColor("#3e87c5"));
								}
							}
						}
					}else{
						isNoData();
					}
					
				}
			});
			
			ImageView point = (ImageView)rl_b.findViewById(R.id.s_e_s_b_select);
			point.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if(collect_b.getFacet()!=0){
						Intent intent = new Intent(Wrong_Question_List_Activity.this, Wrong_Question_Activity.class);
						intent.putExtra("iswrong_question", true);
						intent.putExtra("pid_id", collect_b.getPid_id());
						intent.putExtra("isanswer", true);
						startActivity(intent);
					}else{
						iszanwu();
					}
				}
			});
			
			ImageView edit = (ImageView)rl_b.findViewById(R.id.s_e_s_b_edit);
			edit.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if(collect_b.getFacet()!=0){
						dismiss();
						get_Num(collect_b.getPid_id());
					}else{
						iszanwu();
					}
				}
			});
			
			s_e_ll.addView(rl_b);

			num_b++;
		}
		// Inserting at the precomputed position places the block directly below its level-one row.
		sort_view.addView(s_e_ll,j);
		progressDialog.dismiss();//关闭进度条
	}
	
	//设置三级分类id展示
	private void addView_Sort_C(ArrayList<Collect_ExamsByList> sort_c,final ZhuangXiang_Parameter parameter){
		// Draws the level-three rows into a block tagged h_s_e_ll_c_j, the tag that the level-two
		// toggle looks up, and inserts it right after the clicked level-two row. These rows have
		// no expand handler.
		int i = parameter.getC_i();
		int h = parameter.getC_h();
		int j = parameter.getC_j();
		if(sort_c==null||sort_c.size()==0){
			progressDialog.dismiss();//关闭进度条
			return;
		}
		final LinearLayout s_e_ll_c = (LinearLayout)getLayoutInflater().inflate(R.layout.sort_exams_linearlayout, null);
		s_e_ll_c.setTag(h+"_s_e_ll_c_"+j);
		
		LinearLayout s_e_ll_b_view = (LinearLayout)sort_view.findViewWithTag("rl_b_ll_"+h);
		// Child count of the level-two block before insertion, used to tell whether the clicked
		// row is its last child.
		int num_b = s_e_ll_b_view.getChildCount();
		
		int num_c = 1;
		int num_sum = sort_c.size();
		for(final Collect_ExamsByList collect_c: sort_c){
			RelativeLayout rl_c = (RelativeLayout)getLayoutInflater().inflate(R.layout.sort_wrong_question_list_sort_c, null);
			
			TextView rl_c_title = (TextView)rl_c.findViewById(R.id.s_e_s_c_title);
			rl_c_title.setText(collect_c.getName());
			TextView rl_c_sum = (TextView)rl_c.findViewById(R.id.s_e_s_c_sum);
			rl_c_sum.setText(collect_c.getFacet()+"道试题");
			
			if(num_c==num_sum){
				ImageView bottom=(ImageView)rl_c.findViewById(R.id.s_e_s_c_icon_bottom);
				// When the clicked row is the block's last child, num_b equals i+1 (for example
				// four children and i of 3). The last level-three row then hides its bottom line,
				// and the clicked row's bottom line, hidden by addView_Sort_B, is shown in orange
				// to join them.
				if(num_b==i+1){
					bottom.setVisibility(View.INVISIBLE);
					View v1 = s_e_ll_b_view.getChildAt(num_b-1);
					ImageView bottom_b = (ImageView)v1.findViewById(R.id.s_e_s_b_icon_bottom);
					bottom_b.setVisibility(View.VISIBLE);
					bottom_b.setBackgroundColor(Color.parseColor("#fb8700"));
				}
			}		
			
			ImageView point = (ImageView)rl_c.findViewById(R.id.s_e_s_c_select);
			point.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if(collect_c.getFacet()!=0){
						Intent intent = new Intent(Wrong_Question_List_Activity.this, Wrong_Question_Activity.class);
						intent.putExtra("iswrong_question", true);
						intent.putExtra("pid_id", collect_c.getPid_id());
						intent.putExtra("isanswer", true);
						startActivity(intent);
					}else{
						iszanwu();
					}
				}
			});
			
			ImageView edit = (ImageView)rl_c.findViewById(R.id.s_e_s_c_edit);
			edit.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if(collect_c.getFacet()!=0){
						dismiss();
						get_Num(collect_c.getPid_id());
					}else{
						iszanwu();
					}
				}
			});
			
			
			s_e_ll_c.addView(rl_c);
			num_c++;
		}
		
		s_e_ll_b_view.addView(s_e_ll_c, i+1);
		progressDialog.dismiss();//关闭进度条
	}
	
	/**
	 * Shows a one-button dialog saying the node is the final point; a new dialog is built on each
	 * call, and OK only closes it.
	 */
	private void isNoData(){
		final Pop_Question_Submit_ISnull isn = new Pop_Question_Submit_ISnull(Wrong_Question_List_Activity.this);
		Dialog dialog = isn.getmDialog();
		((TextView)dialog.findViewById(R.id.appupdate_ok_text)).setText("已是最终考点!");
		isn.show();
		TextView yes = (TextView)dialog.findViewById(R.id.s_appupdate_ok_yes);
		yes.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				isn.dismiss();
			}
		});
	}
	
	//无试题
	private void iszanwu(){
		// Same dialog as isNoData, but with a message that the node has no data; it is used when a
		// node with a facet of zero is clicked.
		final Pop_Question_Submit_ISnull isn = new Pop_Question_Submit_ISnull(Wrong_Question_List_Activity.this);
		Dialog dialog = isn.getmDialog();
		((TextView)dialog.findViewById(R.id.appupdate_ok_text)).setText("此考点暂无数据");
		isn.show();
		TextView yes = (TextView)dialog.findViewById(R.id.s_appupdate_ok_yes);
		yes.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				isn.dismiss();
			}
		});
	}
	
	//获取出题数量
	private void get_Num(final String pid_id){
		// Offers 10, 20 or 30 questions for the node; each option passes its count and the node's
		// pid_id to to_Question.
		appupdate = new Pop_Question_Get_Num(Wrong_Question_List_Activity.this);
		appupdate.show();
		//选项监听
		final LinearLayout getnum_10 = (LinearLayout)appupdate.mDialog.findViewById(R.id.q_s_getnum_10);
		final LinearLayout getnum_20 = (LinearLayout)appupdate.mDialog.findViewById(R.id.q_s_getnum_20);
		final LinearLayout getnum_30 = (LinearLayout)appupdate.mDialog.findViewById(R.id.q_s_getnum_30);
		
		getnum_10.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
				to_Question(pid_id,10,getnum_10);
			}
		});
		
		getnum_20.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dismiss();
						to_Question(pid_id,20,getnum_20);
					}
				});
		
		getnum_30.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dismiss();
						to_Question(pid_id,30,getnum_30);
					}
				});
	}
	
	//点击跳出
	private void to_Question(String pid_id,int num,LinearLayout getnum){
		((ImageView)getnum.findViewById(R.id.g_s_getnum_iv)).setBackgroundResource(R.drawable.zx_dg);
		// Marks the chosen option with the check image, closes the count dialog, then starts
		// Question_Activity with the wrong-question flag, the node id and the count.
		appupdate.dismiss();
		Intent intent = new Intent(Wrong_Question_List_Activity.this,Question_Activity.class);
		intent.putExtra("iswrong_question", true);
		intent.putExtra("pid_id", pid_id);
		intent.putExtra("num",num);
		startActivity(intent);
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	//标题栏返回键方法
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			// Every menu item exits the program through the application object and reports the
			// event as handled.
			MyOnlineExamination_Application.getInstance().exitProgram(this);
		    return true;
		}
	//获取一级分类 和默认第一项的子分类集合
	class GetDATA_Task extends AsyncTask<String, Integer, String> {
		/**
		 * Loads the first screen in one background pass: the top-level list and the children of
		 * the category at sortIndex, both stored in the shared tree.
		 */
		private String result;
		private String url;
		private String wq_result;
		private String wq_url;
		@Override
		protected String doInBackground(String... params) {
			// gson is assigned on the worker thread before any parse; both tasks reassign it.
			gson = new Gson();
			try {
				// Without a fid the endpoint returns the top level; later requests add /fid/<id>
				// to get a node's children.
				wq_url = app_data.getUrl_host() + "/user/tree"+ "/sid/" + app_data.getSid();
				wq_result = HTTP_Tool.getData(wq_url);
				sort_list = gson.fromJson(wq_result, new TypeToken<ArrayList<Collect_ExamsByList>>() {}.getType());
				if(sort_list!=null){
					// Each top-level node feeds both the popup titles and dierji_list in the same
					// order, which keeps them aligned for indexOf.
					for(Collect_ExamsByList erji : sort_list){
						dierji_list.add(erji.getId());
						typeTitles.add(new TypeEntity(erji.getId(), erji.getName()));
					}
					// sortIndex is still 0 here, so the first category is the one prefetched and
					// cached.
					dierji = sort_list.get(sortIndex).getId();
					
					url = app_data.getUrl_host() + "/user/tree"+ "/fid/"+dierji + "/sid/" + app_data.getSid();
					result = HTTP_Tool.getData(url);
					
					ArrayList<Collect_ExamsByList> new_sort_list = gson.fromJson(result, new TypeToken<ArrayList<Collect_ExamsByList>>() {}.getType());		
					sort_list.get(sortIndex).setSontree(new_sort_list);//设置新的分类
					// A null parse leaves the node unmarked, so the level-0 call in onPostExecute
					// fetches it again.
					if(new_sort_list!=null){
						isgetdata.put(sort_list.get(sortIndex).getId(), true);//已获取过数据
					}
					
				}
			} catch (Exception e) {
			}
			// Any exception leaves sort_list as it was; onPostExecute checks only sort_list, not
			// the returned string.
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			// A null or empty top level ends with an error toast. Otherwise the popup is set up
			// before level 0 is drawn, because the handler and the title depend on typeTitles.
			if(sort_list!=null&&sort_list.size()!=0){
				initPopView();
				getDataByResult(0,null);
			}else{
				progressDialog.dismiss();
				Toast.makeText(Wrong_Question_List_Activity.this, "数据错误!", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	//根据ID获取子分类集合
	class GetDATA_Task_BySortList extends AsyncTask<Object, Integer, String> {
		/**
		 * Fetches the children of one node and files them into the tree at the requested level;
		 * execute takes the node id, the level as a string and a ZhuangXiang_Parameter, which is
		 * null for level 0.
		 */
		private String fid;
		private String level;
		private ZhuangXiang_Parameter parameter;
		private String result;
		private String url;
		@Override
		protected String doInBackground(Object... params) {
			gson = new Gson();
			fid = (String)params[0];
			level = (String)params[1];
			parameter = (ZhuangXiang_Parameter)params[2];
			try {
				url = app_data.getUrl_host() + "/user/tree"+ "/fid/"+fid + "/sid/" + app_data.getSid();
				result = HTTP_Tool.getData(url);
				ArrayList<Collect_ExamsByList> new_sort_list = gson.fromJson(result, new TypeToken<ArrayList<Collect_ExamsByList>>() {}.getType());
				// The node is located with the same indices that getDataByResult used, so the list
				// lands where the re-entry call reads it.
				Collect_ExamsByList sort_f = sort_list.get(sortIndex);
				switch(Integer.parseInt(level)){
					case 0://为一级分类设置展开的二级分类
						sort_f.setSontree(new_sort_list);//设置新的分类
						break;
					case 1:
						sort_f.getSontree().get(parameter.getB_j()-1).setSontree(new_sort_list);
						break;
					case 2:
						sort_f.getSontree().get(parameter.getC_h()-1).getSontree().get(parameter.getC_j()-1).setSontree(new_sort_list);
						break;
				}		
				// Only a non-null list marks fid; an empty list is marked and later yields the
				// final-point dialog.
				if(new_sort_list!=null){
					isgetdata.put(fid, true);
				}
				
			} catch (Exception e) {
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			// A marked fid re-enters getDataByResult, which now takes the cached path; otherwise
			// the progress dialog is closed and an error toast is shown.
			if(sort_list!=null&&isgetdata.containsKey(fid)){
				getDataByResult(Integer.parseInt(level),parameter);
			}else{
				progressDialog.dismiss();
				Toast.makeText(Wrong_Question_List_Activity.this, "数据错误!", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	
}
