/*
 * Shows an answer card for a list of question groups that arrives as JSON in the launching intent,
 * and lets the user jump back to one question or move on to the results. onCreate reads the extras
 * and parses the list with Gson. It then must call initView before addListener and initCardView,
 * because both use views that initView looks up. Tapping a question cell returns its sort_id and
 * closes the card. The show-answer view opens a report: "zhuanxiang" practice goes straight to its
 * own report and posts progress on a thread, while other papers post their answers through an
 * AsyncTask and fall back to an offline report when no response comes back.
 */
package com.pelvavex.android.onlineexamination.kaoyan;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelvavex.android.onlineexamination.kaoyan.adapter.CardAdapter;
import com.pelvavex.android.onlineexamination.kaoyan.entity.My_Bodys;
import com.pelvavex.android.onlineexamination.kaoyan.entity.My_QuestionInfo;
import com.pelvavex.android.onlineexamination.kaoyan.utils.HttpUtil;
import com.pelvavex.android.onlineexamination.kaoyan.view.NoScrollGridView;
import com.pelvavex.android.onlineexamination.kaoyan.view.Pop_Question_Submit_ISnull;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class Answer_Card_Activity extends BaseActivity
{
	private String tag = "Answer_Card_Activity";
	private MyOnlineExamination_Application app;

	private String questionTitle;
	/**
	 * Raw JSON of the question list, taken from "my_question_list_fromReport" or, if that extra is
	 * absent, from "my_question_list".
	 */
	private String my_question_list_fromReport;
	private String type;
	private String time;
	private Gson gson;

	private ImageView ivBack;
	private TextView tvTitle;
	private TextView tvQuestionTitle;
	private TextView tvShowRightAnswer;
	private LinearLayout llContent;

	private String testpaper_id;
	/**
	 * Stays null when neither extra is present, since Gson returns null for null input;
	 * initCardView checks this.
	 */
	private ArrayList<My_Bodys> my_question_list;
	
	/**
	 * These two are only set for "zhuanxiang" type, so elsewhere the null URL keeps
	 * submitZhuanXiang from running.
	 */
	private String url_zhuangxiang_submit;		//专项提交进度URL
	private String answers_zhuanxiang_submit;	//专项提交进度参数
	private String starttime;
	
	/**
	 * A single Toast reused for every message by changing its text.
	 */
	private Toast toast;
	/**
	 * Comes from the "isanswer" extra, defaulting to false; it hides the show-answer view and is
	 * passed to each CardAdapter.
	 */
	private boolean hideSubmit;        //隐藏提交按钮
	
	@Override
	protected void onCreate ( Bundle savedInstanceState )
	{
		super.onCreate ( savedInstanceState );
		setContentView ( R.layout.answer_card );
		app = MyOnlineExamination_Application.getInstance ();
		Intent intent = getIntent ();
		gson = new Gson ();
		toast = Toast.makeText ( this , "" , Toast.LENGTH_SHORT );

		questionTitle = intent.getStringExtra ( "title" );
		type = intent.getStringExtra ( "type" );
		time = intent.getStringExtra ( "time" );
		testpaper_id = intent.getStringExtra ( "paperid" );
		
		starttime = intent.getStringExtra("starttime");
		hideSubmit = intent.getBooleanExtra ( "isanswer", false );
		//如果为专项练习，则提交进度所需的地址与提交的参数
		if("zhuanxiang".equals ( type ))
		{
			url_zhuangxiang_submit = intent.getStringExtra ( "url" );
			answers_zhuanxiang_submit = intent.getStringExtra ( "answers" );
		}
		
		my_question_list_fromReport = intent.getStringExtra("my_question_list_fromReport");
		if(my_question_list_fromReport == null)
			my_question_list_fromReport = intent.getStringExtra("my_question_list");
		// The anonymous TypeToken subclass keeps the generic element type, so Gson builds My_Bodys
		// objects instead of maps.
		my_question_list = gson.fromJson ( my_question_list_fromReport , new TypeToken < ArrayList < My_Bodys >> ()
		{
		}.getType () );

		initView ();
		addListener ();
		initCardView ();
	}

	
	
	/**
	 * 初始化答题卡
	 */
	private void initCardView ()
	{
		if ( my_question_list != null )
		{
			//遍历每一个大题
			for ( int i = 0 , index = 1; i < my_question_list.size () ; i++ )
			{
				final My_Bodys body = my_question_list.get ( i );
				if ( body == null || body.getQuestion_list () == null || body.getQuestion_list ().size () == 0 )
					continue;

				LinearLayout llcard = (LinearLayout)getLayoutInflater ().inflate ( R.layout.answer_card_gridview , null );
				TextView tvItemTitle = (TextView)llcard.findViewById ( R.id.tv_title_answer_gridview );
				NoScrollGridView gridView = (NoScrollGridView)llcard.findViewById ( R.id.gv_body_answer_gridview );
				tvItemTitle.setText ( body.getTitle () );
				// Each group gets its own adapter, and the listener below captures it, so a
				// clicked position is looked up in that group's list only.
				final CardAdapter adapter = new CardAdapter ( this , body.getQuestion_list () , hideSubmit );
				gridView.setAdapter ( adapter );
				gridView.setOnItemClickListener ( new AdapterView.OnItemClickListener ()
				{
					@Override
					public void onItemClick ( AdapterView < ? > parent , View view , int position , long id )
					{
						My_QuestionInfo info = adapter.getItem ( position );
						Intent data = new Intent ();
						data.putExtra ( "sort_id" , info.getSort_id () );
						// Result code 123 hands the chosen sort_id back to the caller.
						setResult ( 123 , data );
						finish ();
					}
				} );
				llContent.addView ( llcard , index++ );
			}
		}
	}

	private void initView ()
	{
		ivBack = (ImageView)findViewById ( R.id.head_back );
		tvTitle = (TextView)findViewById ( R.id.head_title );
		tvTitle.setText ( "答题卡" );

		tvQuestionTitle = (TextView)findViewById ( R.id.tv_cardtitle_answer_card );
		tvShowRightAnswer = (TextView)findViewById ( R.id.tv_show_rightanswer_answer_report );
		if ( hideSubmit )
			tvShowRightAnswer.setVisibility ( View.GONE );

		//如果为专项练习的话，就隐藏标题
		if("zhuanxiang".equals ( type ))
		{
			tvQuestionTitle.setVisibility ( View.GONE );
		}
		else
		{
			tvQuestionTitle.setText ( questionTitle );
		}
		llContent = (LinearLayout)findViewById ( R.id.ll_content_answer_card );
	}

	private void addListener ()
	{
		ivBack.setOnClickListener ( new View.OnClickListener ()
		{
			@Override
			public void onClick ( View v )
			{
				finish ();
			}
		} );

		tvShowRightAnswer.setOnClickListener ( new View.OnClickListener ()
		{
			@Override
			public void onClick ( View v )
			{
				// When no question has a non-empty answer, a popup is shown instead, and its
				// confirm button only dismisses it.
				if ( isAnswerNull () )
				{
					final Pop_Question_Submit_ISnull isn = new Pop_Question_Submit_ISnull ( Answer_Card_Activity.this );
					isn.show ();
					TextView yes = (TextView)isn.mDialog.findViewById ( R.id.s_appupdate_ok_yes );
					yes.setOnClickListener ( new View.OnClickListener ()
					{
						@Override
						public void onClick ( View v )
						{
							isn.dismiss ();
						}
					} );
					return;
				}

				//如果为专项练习的话，就跳到专项练习的答案解析里面
				if("zhuanxiang".equals ( type ))
				{
					Intent intent = new Intent ();
					intent.putExtra ( "my_question_list" , gson.toJson ( my_question_list ) );
					intent.putExtra ( "title" , questionTitle );
					intent.putExtra ( "type" , type );
					intent.putExtra ( "time" , time );
					intent.setClass ( Answer_Card_Activity.this , Answer_Report_ZhuanXiang_Activity.class );
					startActivityForResult ( intent , 0 );
					// The report is started first; progress is posted only when a "url" extra came
					// in with the intent.
					if ( url_zhuangxiang_submit != null )
						submitZhuanXiang ();				//专项练习提交进度，错题重做没有
				}
				else
				{
					// Made unclickable until onPostExecute turns it back on, so a second tap
					// cannot start another submission while one is running.
					tvShowRightAnswer.setClickable ( false );
					new Put_XingCe_Question_Task ().execute ();
				}
			}
		} );
	}

	/**
	 * 提交试卷答案，成功后跳到试卷报告，无网络时以离线方式跳转
	 */
	class Put_XingCe_Question_Task extends AsyncTask < Object , Integer , String >
	{
		/**
		 * A new task is made on each tap, so answers never carry over from an earlier submission.
		 */
		private String answers = "";
		/**
		 * Stays null if the request or the JSON parsing fails, and onPostExecute treats that as a
		 * failed submit.
		 */
		private String flag;

		@Override
		protected String doInBackground ( Object ... params )
		{
			for ( My_Bodys bodys : my_question_list )
				if ( bodys.getQuestion_list () != null )
					for ( My_QuestionInfo questioninfo : bodys.getQuestion_list () )
					{
						// Unanswered questions are left out of the answer string.
						if ( null == questioninfo.getUser_answer () || "".equals ( questioninfo.getUser_answer () ) )
							continue;
						// For example, body 5, question 12 and answer "AC" append "5-12-13|".
						answers += bodys.getBodyid () + "-" + questioninfo.getTid () + "-" + replace_Answer ( questioninfo.getUser_answer () ) + "|";
					}
			List < NameValuePair > valuepair_list = new ArrayList < NameValuePair > ();
			valuepair_list.add ( new BasicNameValuePair ( "answers" , answers ) );
			String result = "";
			try
			{
				String url = app.getUrl_host () + "/page/subAnswer/id/" + testpaper_id + "/starttime/" + starttime + "/sid/" + app.getSid ();
				result = HttpUtil.getData ( Answer_Card_Activity.this , url , valuepair_list , 2 );
				JSONObject gs = new JSONObject ( result );
				// getString throws when "flag" is missing; the generic catch below then leaves
				// flag null while result still holds the response.
				flag = gs.getString ( "flag" );
			}
			catch ( ConnectException e )
			{
				e.printStackTrace ();
				// A marker that onPostExecute reads as having no network.
				result = "ConnectException";
			}
			catch ( Exception e )
			{
				// If the request itself threw, result is still "", which also takes the offline
				// path.
				e.printStackTrace ();
			}
			return result;
		}

		@Override
		protected void onPostExecute ( String result )
		{
			tvShowRightAnswer.setClickable ( true );

			//有网络进来
			if ( !"".equals ( result ) && !"ConnectException".equals ( result ) )
			{
				//提交答案成功
				if ( null != flag )
				{
					Intent intent = new Intent ();
					intent.setClass ( Answer_Card_Activity.this , Answer_Report_Shijuan_Activity.class );
					intent.putExtra ( "my_question_list" , gson.toJson ( my_question_list ) );
					intent.putExtra ( "title" , questionTitle );
					intent.putExtra ( "type" , "xingce" );
					intent.putExtra ( "paperid" , testpaper_id );
					// The flag returned by the server is passed on as the "testid" extra.
					intent.putExtra ( "testid" , flag );
					startActivityForResult ( intent , 0 );
				}
				else
				{
					toast.setText ( "提交失败!" );
					toast.show ();
				}
			}
			//无网络进来
			else
			{
				// With no response, the report opens offline using the locally held answers.
				if ( null != my_question_list )
				{
					Intent intent = new Intent ();
					intent.putExtra ( "my_question_list" , gson.toJson ( my_question_list ) );
					intent.putExtra ( "title" , questionTitle );
					intent.putExtra ( "isOffLine" , true );
					intent.putExtra ( "time" , time );
					intent.putExtra ( "paperid" , testpaper_id );
					intent.setClass ( Answer_Card_Activity.this , Answer_Report_Shijuan_Activity.class );
					startActivityForResult ( intent , 0 );
				}
				else
				{
					toast.setText ( "网络连接失败，请检查一下网络设置！" );
					toast.show ();
				}
			}
		}
	}

	/**
	 * 把选项字母换成对应的数字
	 */
	public String replace_Answer ( String item_answer )
	{
		// Each letter is replaced in turn, so "ABD" becomes "124" and "J" becomes "10"; digits
		// never match a later letter, so the order of the calls does not change the result.
		return item_answer.replace ( "A" , "1" ).replace ( "B" , "2" ).replace ( "C" , "3" ).replace ( "D" , "4" ).replace ( "E" , "5" ).replace ( "F" , "6" ).replace ( "G" , "7" )
				.replace ( "H" , "8" ).replace ( "I" , "9" ).replace ( "J" , "10" );
	}

	@Override
	protected void onActivityResult ( int requestCode , int resultCode , Intent data )
	{
		// Result 100 from a report started with request 0 is passed up with its data; result 10
		// from any request is passed up without data; both close the card.
		if ( requestCode == 0 && resultCode == 100 )
		{
			setResult ( 100 , data );
			finish ();
		}
		else if ( resultCode == 10 )
		{
			setResult ( 10 );
			finish ();
		}
	}

	/**
	 * @return 是否一条数据都没有答过
	 */
	private boolean isAnswerNull ()
	{
		// Scans every question without stopping early; a single answered one is enough to make the
		// result false.
		boolean isnull = true;
		for ( My_Bodys body : my_question_list )
			if ( body.getQuestion_list () != null )
				for ( My_QuestionInfo myinfo : body.getQuestion_list () )
					//只要有一个答过，就不是全部未答
					if(null != myinfo.getUser_answer () && ! "".equals ( myinfo.getUser_answer() ))
						isnull = false;
		return isnull;
	}

	/**
	 * 专项练习中提交进度
	 */
	private void submitZhuanXiang ()
	{
		// Runs on a plain thread after the report has started; the response is ignored and any
		// failure is only printed.
		new Thread ()
		{
			@Override
			public void run ()
			{
				List < NameValuePair > valuepair_list = new ArrayList < NameValuePair > ();
				valuepair_list.add ( new BasicNameValuePair ( "answers" , answers_zhuanxiang_submit ) );
				try
				{
					HttpUtil.getData ( Answer_Card_Activity.this , url_zhuangxiang_submit , valuepair_list , 2 );
				}
				catch ( Exception e )
				{
					e.printStackTrace ();
				}
			}
		}.start ();
	}
}
