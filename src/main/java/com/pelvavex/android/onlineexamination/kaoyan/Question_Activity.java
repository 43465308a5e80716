/*
 * Runs one question session: it loads a paper or question set, shows one ViewPager page per
 * question, keeps the user's answers in memory and then submits them, saves them or shows them for
 * review. onCreate reads the mode flags and requires a login, and init then starts one loader task
 * for each flag that is set. Each loader fills the shared `question` object in the background and
 * then, on the UI thread, calls setView, which flattens the bodies into tid_list and
 * my_question_list, and setupViewPager. Pages are built on demand by getType, which picks a
 * builder from the question's ttype; option clicks write the answer back through add_My_Answer.
 * The xingce mode runs a countdown (MyCount) that submits when it reaches zero, while zhuanxiang
 * counts elapsed time on the Chronometer.
 */
package com.pelvavex.android.onlineexamination.kaoyan;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.Chronometer.OnChronometerTickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelvavex.android.onlineexamination.kaoyan.entity.My_Bodys;
import com.pelvavex.android.onlineexamination.kaoyan.entity.My_QuestionInfo;
import com.pelvavex.android.onlineexamination.kaoyan.entity.My_Question_Number;
import com.pelvavex.android.onlineexamination.kaoyan.entity.XingCe_Question;
import com.pelvavex.android.onlineexamination.kaoyan.entity.XingCe_Question_Baseinfo;
import com.pelvavex.android.onlineexamination.kaoyan.entity.XingCe_Question_Body;
import com.pelvavex.android.onlineexamination.kaoyan.entity.XingCe_Question_Proinfo;
import com.pelvavex.android.onlineexamination.kaoyan.model.File_Tool;
import com.pelvavex.android.onlineexamination.kaoyan.model.HTTP_Tool;
import com.pelvavex.android.onlineexamination.kaoyan.utils.BitmapUtils;
import com.pelvavex.android.onlineexamination.kaoyan.utils.DBManager;
import com.pelvavex.android.onlineexamination.kaoyan.utils.HttpUtil;
import com.pelvavex.android.onlineexamination.kaoyan.utils.OffNetException;
import com.pelvavex.android.onlineexamination.kaoyan.utils.Tools;
import com.pelvavex.android.onlineexamination.kaoyan.utils.URLImageParser;
import com.pelvavex.android.onlineexamination.kaoyan.utils.URLImageParser.OnLoadOkListener;
import com.pelvavex.android.onlineexamination.kaoyan.view.Pop_Question_Submit_ISFinished;
import com.pelvavex.android.onlineexamination.kaoyan.view.Pop_Question_Submit_ISnull;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The mode flags are independent booleans, not one enum, so several can be true at once; init and
 * setView test each of them separately.
 */
public class Question_Activity extends BaseActivity {
    private RelativeLayout rlTimeCounter;
    private Chronometer tvTimeCounter;
    private ViewPager vpContent;
    private XingCePagerAdapter adapter;

    /**
     * Option letters filled in onCreate; index i is the letter of option i. Every choice builder
     * looks up sort_en.get(i), so it allows at most ten options, and an optionnum above ten throws
     * IndexOutOfBoundsException inside the page builder.
     */
    private ArrayList<String> sort_en = new ArrayList<String>();
    /**
     * Shared scratch list that each choice page builder clears and refills with its own letters,
     * so it only ever holds the letters of the page built last.
     */
    private ArrayList<String> item_list = new ArrayList<String>();
    /**
     * Scratch list that onClickListener_More rebuilds from the stored answer on every tap, so no
     * state carries over from one multi-choice page to another.
     */
    private ArrayList<String> more_item = new ArrayList<String>();

    /**
     * The answer store: one My_Bodys for each body of `question`, each with one My_QuestionInfo
     * per tid in server order. It is serialized with Gson for the answer card and the report
     * screens, and it is read by every submit path.
     */
    private ArrayList<My_Bodys> my_question_list = new ArrayList<My_Bodys>();
    /**
     * Flat index from a pager position to (body index, index within body, tid). Example: bodies
     * holding 3 and 2 tids give five entries, and position 4 maps to bodys_id 1, list_id 1. Every
     * lookup of a question's answer record goes through it.
     */
    private ArrayList<My_Question_Number> tid_list = new ArrayList<My_Question_Number>();

    /**
     * Tid of the page now shown. It is set by the loaders and by onPageSelected, and it is the id
     * sent when submitting a written answer or toggling a collection.
     */
    private String new_question_id = null;
    /**
     * Tid-to-answer map of a saved, unfinished attempt. Get_XingCe_DATA_Task fills it, and setView
     * copies its non-empty values into the answer store.
     */
    private HashMap<String, String> isunfinished_my_question_list = new HashMap<String, String>();

    private MyOnlineExamination_Application app_data;
    private boolean isLogin;

    private String bg_notSelect;
    private String bg_selected;

    private Toast toast;
    private DBManager sqlite;

    /**
     * Wall-clock time in milliseconds taken in setView. The elapsed seconds since then go to the
     * server and the answer card.
     */
    long starttime = 0;

    /**
     * Total number of questions (tid_list.size()), and so also the pager's page count.
     */
    private int sum = 0;
    /**
     * Zero-based index of the current page. next_Question and up_Question keep it within 0..sum-1.
     */
    private int num = 0;

    private String testpaper_id;
    private String test_id;

    private String pid_id;
    /**
     * Integer read from the "iv" field of the initajaxpaper reply. The zhuanxiang question set is
     * only fetched when it is above zero, and it is put back into the doanswer and subanswer URLs.
     */
    private int iv  = 0;

    /**
     * When true, every page shows the correct answer and analysis, and taps on options are
     * ignored.
     */
    private boolean isanswer = false;
    private boolean isxingce = false;
    private boolean iszhuanxiang = false;
    private boolean iswrong_question = false;
    private boolean iscollect_exams = false;
    /**
     * Review mode for a submitted paper: the stored panswers become the user answers, and init
     * forces isanswer on.
     */
    private boolean isFinished = false;
    /**
     * Resume mode: the saved answers are merged in by setView, and the pager opens at the first
     * unanswered question.
     */
    private boolean isunfinished =false;
    /**
     * Set true by init and cleared by the onResume that follows, so the countdown is started only
     * by setTimeLimit and not a second time by onResume.
     */
    private boolean isFirstLoad;
    /**
     * Set whenever an option is tapped or a stored answer is restored through the single-choice or
     * true/false handlers. finishActivity offers to save only when it is true, and is_Submit
     * clears it.
     */
    private boolean isuse = false;
    /**
     * Guards the countdown: start and pause only act when the state actually changes, so two
     * starts in a row never create two timers.
     */
    private boolean isTimeLimitRunning;
    /**
     * Remaining countdown time in milliseconds. It is rebuilt from the on-screen text at each
     * pause, so a resume always begins from whole seconds.
     */
    private long currentTime;

    /**
     * Question count passed in by the caller. It is sent in the zhuanxiang load and submit URLs
     * and forwarded to the answer card.
     */
    private int nums;

    private Gson gson = new Gson();
    private ProgressDialog progressDialog;

    /**
     * When the caller passes this JSON, the answer card receives it in place of the live answer
     * store.
     */
    private String my_question_list_fromReport;

    private ImageView head_back;
    private ImageView head_back_question_collect_img;
    private RelativeLayout head_answercard;
    private RelativeLayout head_submit;
    private RelativeLayout head_collect;

    private TextView q_footer_num;
    /**
     * Posted with a 100 ms delay after a single-choice tap so that the pager moves on to the next
     * question.
     */
    private Runnable nextQustionTask;
    /**
     * The loaded paper. Loaders assign it on background threads and read it in onPostExecute, so
     * everything else reads it on the UI thread after loading has finished.
     */
    private XingCe_Question question;
    /**
     * Proinfo of the current page. Get_Questions_And_Answers_Submit_Task copies it when the task
     * is created.
     */
    private XingCe_Question_Proinfo proinfos;

    private Handler handler;

    /**
     * Screen width minus twice size_12dp, given to URLImageParser to size the inline images of
     * shared material.
     */
    private int containerWidth;
    /**
     * Current countdown. A new instance is made on each start because a cancelled CountDownTimer
     * cannot carry on from where it stopped.
     */
    private MyCount myCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One reused Toast, so a new message replaces the one on screen instead of queuing behind
        // it.
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        app_data = (MyOnlineExamination_Application) getApplicationContext();

        handler = new Handler();
        nextQustionTask = new Runnable() {
            @Override
            public void run() {
                next_Question();
            }
        };

        isanswer = getIntent().getBooleanExtra("isanswer", false);
        isxingce = getIntent().getBooleanExtra("isxingce", false);
        // The extra key is read with the spelling "iszhuagnxiang", so the caller has to use
        // exactly that key.
        iszhuanxiang = getIntent().getBooleanExtra("iszhuagnxiang", false);
        iswrong_question = getIntent().getBooleanExtra("iswrong_question", false);
        iscollect_exams = getIntent().getBooleanExtra("iscollect_exams", false);
        isFinished = getIntent().getBooleanExtra("isFinished", false);
        isunfinished = getIntent().getBooleanExtra("isunfinished", false);
        my_question_list_fromReport = getIntent().getStringExtra("my_question_list_fromReport");

        sqlite = new DBManager(this);
        // The list order is what maps an option index to its letter, and replace_Answer maps the
        // same letters to 1..10.
        sort_en.add("A");
        sort_en.add("B");
        sort_en.add("C");
        sort_en.add("D");
        sort_en.add("E");
        sort_en.add("F");
        sort_en.add("G");
        sort_en.add("H");
        sort_en.add("I");
        sort_en.add("J");
        // The layout is set before init runs, because init and setView look up their views in it.
        setContentView(R.layout.question);
        // Without the "login" preference the login screen opens for a result, and init waits until
        // onActivityResult receives RESULT_OK.
        isLogin = this.getSharedPreferences("online", MODE_PRIVATE).getBoolean("login", false);
        if (!isLogin) {
            Intent intent = new Intent(Question_Activity.this, User_Login_Activity.class);
            startActivityForResult(intent, 0);
        } else init();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only resultCode is examined. RESULT_OK runs init, 10 closes the screen, 100 switches to
        // answer review and jumps to the question, and 123 only jumps. sort_id is 1-based: "5"
        // gives num 4.
        if (resultCode == RESULT_OK) init();
        else if (resultCode == 10) {
            this.finish();
        } else if (resultCode == 100) {
            // Review mode from the answer card also hides the submit button and the timer, because
            // they have no use once answers are shown.
            isanswer = true;
            head_submit.setVisibility(View.GONE);
            rlTimeCounter.setVisibility(View.GONE);
            num = Integer.parseInt(data.getStringExtra("sort_id")) - 1;
            if (vpContent != null) vpContent.setCurrentItem(num);
        } else if (resultCode == 123) {
            num = Integer.parseInt(data.getStringExtra("sort_id")) - 1;
            if (vpContent != null) vpContent.setCurrentItem(num);
        }
        return;
    }

    private void init() {
        // Night mode picks darker row colours. The two strings are parsed with Color.parseColor
        // each time a row is highlighted.
        boolean isNight = getSharedPreferences("online", MODE_PRIVATE).getBoolean("night", false);
        bg_notSelect = isNight ? "#1d1d1d" : "#f5f5f5";
        bg_selected = isNight ? "#353535" : "#e8e8e8";
        int padding = getResources().getDimensionPixelSize(R.dimen.size_12dp);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        containerWidth = wm.getDefaultDisplay().getWidth() - padding * 2;
        // The timer flags are reset here because init can run again after a login returns
        // RESULT_OK.
        isFirstLoad = true;
        isTimeLimitRunning = false;

        rlTimeCounter = (RelativeLayout) findViewById(R.id.head_startorend);
        tvTimeCounter = (Chronometer) findViewById(R.id.head_back_question_startorend_time);
        tvTimeCounter.setText("00分00秒");
        vpContent = (ViewPager) findViewById(R.id.q_body);

        head_back = (ImageView) findViewById(R.id.head_back);
        head_back.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                finishActivity();
            }
        });
        // The dialog stays up until a loader's onPostExecute dismisses it. The dismissal sits in
        // finally blocks so that a failed load does not leave it on screen.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("正在加载，请稍后...");
        progressDialog.show();

        // The flag blocks are independent: each one that is true starts its own loader, and every
        // loader writes the shared `question` and calls setView.
        if (iszhuanxiang) {
            pid_id = getIntent().getStringExtra("pid_id");
            nums = getIntent().getIntExtra("nums", 0);
            new Get_ZhuanXiang_DATA_Task().execute();
        }
        if (isxingce) {
            testpaper_id = getIntent().getStringExtra("testpaper_id");
            new Get_XingCe_DATA_Task().execute();
        }
        if (iscollect_exams) {
            pid_id = getIntent().getStringExtra("pid_id");
            new Get_Collect_DATA_Task().execute();
        }
        if (iswrong_question) {
            // This local pid_id hides the field and is handed to the task as a parameter; the
            // field keeps its old value.
            String pid_id = getIntent().getStringExtra("pid_id");
            int question_bynum = getIntent().getIntExtra("num", 0);
            new Get_WrongByNum_DATA_Task().execute(question_bynum + "", pid_id);
        }
        if (isFinished) {
            testpaper_id = getIntent().getStringExtra("testpaper_id");
            test_id = getIntent().getStringExtra("test_id");
            isanswer = true;
            new Get_Finished_DATA_Task().execute();
        }
        // Resume mode reuses the xingce loader. The check on isxingce keeps the same loader from
        // being started twice, because that loader already handles isunfinished itself.
        if (isunfinished && !isxingce) {
            testpaper_id = getIntent().getStringExtra("testpaper_id");
            new Get_XingCe_DATA_Task().execute();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the countdown keeps onFinish from calling is_Submit after the activity has
        // been destroyed.
        if (myCount != null) {
            myCount.cancel();
        }
        if (tvTimeCounter != null) {
            tvTimeCounter.stop();
        }
    }

    private void finishActivity() {
        // The save prompt only appears when an answer was touched, the screen is not in review
        // mode, and the mode is not zhuanxiang. Otherwise the screen closes with result 10001.
        if (isuse && !isanswer && !iszhuanxiang) {
            final Pop_Question_Submit_ISFinished isf = new Pop_Question_Submit_ISFinished(Question_Activity.this);
            TextView tipsTV1 = (TextView) isf.mDialog.findViewById(R.id.appupdate_ok_text1);
            tipsTV1.setVisibility(View.INVISIBLE);
            TextView tipsTV = (TextView) isf.mDialog.findViewById(R.id.appupdate_ok_text);
            tipsTV.setText("是否保存作答记录 ?");
            isf.show();
            TextView yes = (TextView) isf.mDialog.findViewById(R.id.s_appupdate_ok_yes);
            TextView no = (TextView) isf.mDialog.findViewById(R.id.s_appupdate_ok_no);
            yes.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Yes saves in two ways at once, to the local "isunfinished" file and to the
                    // server, and then finishes without setting a result code.
                    new WriteSDFile_DATA_Task().execute(false);
                    new Save_ISUnFinished_DATA_Task().execute();
                    isf.dismiss();
                    Question_Activity.this.finish();
                }
            });
            no.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    isf.dismiss();
                    Question_Activity.this.setResult(10001);
                    Question_Activity.this.finish();
                }
            });
        } else {
            Question_Activity.this.setResult(10001);
            Question_Activity.this.finish();
        }
    }

    public void setTimeCount() {
        tvTimeCounter.setOnChronometerTickListener(new OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer chronometer) {
                // Elapsed time since the base, formatted by format(); for example 75,000 ms shows
                // as "01分15秒".
                long time = SystemClock.elapsedRealtime() - chronometer.getBase();
                chronometer.setText(format(time));
            }
        });

        // The base is set to now, so counting starts from zero each time setView runs.
        tvTimeCounter.setBase(SystemClock.elapsedRealtime());
        tvTimeCounter.start();
    }

    public void setTimeLimit(XingCe_Question question) {
        try {
            // The time limit is in minutes: "90" gives 5,400,000 ms. If the value is null or not a
            // number, the exception is caught and neither the countdown nor the pause toggle is
            // set up.
            int timeLimit = Integer.parseInt(question.getInfo().getTimelimit().trim());
            currentTime = timeLimit * 60 * 1000;
            timeLimitStart();

            rlTimeCounter.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // While paused, the clock shows the literal text "暂停". Pausing must run before
                    // that text is set, because timeLimitPause reads the remaining time from the
                    // text on screen.
                    if ("暂停".equals(tvTimeCounter.getText().toString())) {
                        timeLimitStart();
                    } else {
                        timeLimitPause();
                        tvTimeCounter.setText("暂停");
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The countdown is paused whenever the screen leaves the foreground, and onResume starts
        // it again.
        if (isLogin && isxingce) {
            timeLimitPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isLogin) {
            // The first onResume after init only clears the flag, because setView starts the
            // countdown once loading has finished.
            if (isFirstLoad) isFirstLoad = false;
            else {
                if (isxingce) {
                    timeLimitStart();
                }
            }
        }
    }

    private void timeLimitStart() {
        if (!isTimeLimitRunning) {
            // A new timer is started from the saved remaining time, for example 727,000 ms after a
            // pause at "12分07秒".
            myCount = new MyCount(currentTime, 1000);
            myCount.start();
            isTimeLimitRunning = true;
        }
    }

    private void timeLimitPause() {
        if (isTimeLimitRunning) {
            myCount.cancel();
            // The remaining time is parsed back from the displayed text, so any fraction of a
            // second not yet ticked is dropped.
            currentTime = formatFromString(tvTimeCounter.getText().toString());
            isTimeLimitRunning = false;
        }
    }

    class MyCount extends CountDownTimer {
        public MyCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // When time runs out, the paper is submitted through the same path as the submit
            // button, unless the activity is already finishing.
            if (!isFinishing()) is_Submit();
        }

        @Override
        public void onTick(long millisUntilFinished) {
            tvTimeCounter.setText(format(millisUntilFinished));
        }
    }

    /**
     * Minutes are not wrapped into hours: 3,725,000 ms gives s = 3725 and m = 62, so the text is
     * "62分05秒". Minutes below ten get a leading zero.
     */
    private String format(long time) {
        String result;
        long s = time / 1000;
        long m = s / 60;
        if (m < 10) {
            result = "0" + m + "分" + formatSecond(s % 60) + "秒";
        } else {
            result = m + "分" + formatSecond(s % 60) + "秒";
        }
        return result;
    }

    private String formatSecond(long s) {
        return (s < 10) ? "0" + s : s + "";
    }

    /**
     * Reverses format(). The text must contain both 分 and 秒; for example "12分07秒" gives
     * (12*60+7)*1000 = 727,000.
     */
    private long formatFromString(String time) {
        String m = time.substring(0, time.indexOf("分"));
        String s = time.substring(time.indexOf("分") + 1, time.indexOf("秒"));
        return (Integer.parseInt(m) * 60 + Integer.parseInt(s)) * 1000;
    }

    private void setView() {
        starttime = System.currentTimeMillis();

        // xingce runs a countdown from the paper's time limit, and zhuanxiang counts upward. The
        // other modes start no timer.
        if (isxingce) {
            setTimeLimit(question);
        } else if (iszhuanxiang) {
            setTimeCount();
        }

        // i is the 1-based sort_id across all bodies, b is the body index and l is the index
        // inside the body. Together they build tid_list and the answer store in the same order.
        int i = 1;
        int b = 0;
        for (XingCe_Question_Body bodys : question.getBodys()) {
            int l = 0;
            ArrayList<My_QuestionInfo> question_list = new ArrayList<My_QuestionInfo>();
            for (String tid : bodys.getTid()) {
                My_Question_Number q_num = new My_Question_Number();
                q_num.setBodys_id(b);
                q_num.setList_id(l);
                q_num.setTid(tid);
                tid_list.add(q_num);

                My_QuestionInfo my_question_answer_list = new My_QuestionInfo();
                my_question_answer_list.setSort_id(i + "");
                my_question_answer_list.setTid(tid);
                // If a tid has no proinfo, the exception is swallowed and ttype stays unset on
                // that record.
                try {
                    my_question_answer_list.setTtype(question.getProinfos().get(tid).getTtype());
                } catch (Exception e) {
                }

                // In finished review, the server's stored panswers are loaded as the user's
                // answers so that pages and the answer card show them.
                if (isFinished) {
                    my_question_answer_list.setUser_answer(question.getProinfos().get(tid).getPanswers());
                }

                question_list.add(my_question_answer_list);
                i++;
                l++;
            }
            My_Bodys my_question = new My_Bodys();
            my_question.setBodyid(bodys.getBodyid());
            my_question.setTitle(bodys.getTitle());
            my_question.setQuestion_list(question_list);
            my_question_list.add(my_question);
            b++;
        }

        // item_j takes the count of answered questions seen before the first unanswered one, which
        // is that question's index. With answers for positions 0, 1 and 3, it is 2. If all are
        // answered it stays -1, and num falls back to 0.
        if (isunfinished) {
            int item_i = 0, item_j = -1;
            for (My_Bodys pop_bodys : my_question_list) {
                for (My_QuestionInfo questioninfo : pop_bodys.getQuestion_list()) {
                    if (isunfinished_my_question_list.containsKey(questioninfo.getTid())
                            && isunfinished_my_question_list.get(questioninfo.getTid()) != null && !"".equals(isunfinished_my_question_list.get(questioninfo.getTid()))) {
                        questioninfo.setUser_answer(isunfinished_my_question_list.get(questioninfo.getTid()));
                        item_i++;
                    } else {
                        if (item_j == -1) {
                            item_j = item_i;
                        }
                    }
                }
            }
            num = Math.max(item_j, 0);
        }

        // The pager, the footer counter and the navigation bounds all use this count.
        sum = tid_list.size();
        head_answercard = (RelativeLayout) findViewById(R.id.head_answercard);
        head_answercard.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                long endtime = System.currentTimeMillis();
                // Elapsed seconds since setView are sent with the card for xingce. The "time"
                // extra is whatever text the timer shows.
                long starttime_data = (endtime - starttime) / 1000;
                Intent intent = new Intent(Question_Activity.this, Answer_Card_Activity.class);
                intent.putExtra("time", tvTimeCounter.getText().toString());
                intent.putExtra("isanswer", isanswer);
                if (my_question_list_fromReport != null) {
                    intent.putExtra("my_question_list", my_question_list_fromReport);
                } else {
                    intent.putExtra("my_question_list", gson.toJson(my_question_list));
                }
                if (isxingce) {
                    intent.putExtra("title", question.getInfo().getTitle());
                    intent.putExtra("type", "xingce");
                    intent.putExtra("paperid", testpaper_id);
                    intent.putExtra("starttime", starttime_data + "");
                }
                if (iszhuanxiang) {
                    // zhuanxiang passes a ready answer string and submit URL so the answer card
                    // can submit on its own. Both are built from the current answers at the moment
                    // of the tap.
                    intent.putExtra("title", question.getBodys().get(0).getTitle());
                    intent.putExtra("type", "zhuanxiang");
                    intent.putExtra("answers", createZhuanXiangAnswers());
                    intent.putExtra("url", createZhuanXiangSubmitUrl());
                    intent.putExtra("pid_id", pid_id);
                    intent.putExtra("nums", nums);
                }
                if (iswrong_question) {
                    intent.putExtra("title", question.getBodys().get(0).getTitle());
                    intent.putExtra("type", "zhuanxiang");
                }
                startActivityForResult(intent, 0);
            }
        });

        head_collect = (RelativeLayout) findViewById(R.id.head_collect);
        head_back_question_collect_img = (ImageView) head_collect.findViewById(R.id.head_back_question_collect_img);
        head_collect.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap starts a new task, which toggles the collection state of the question
                // on the current page.
                new Put_Head_Collect_Task().execute();
            }
        });
        head_submit = (RelativeLayout) findViewById(R.id.head_submit);
        head_submit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                is_Submit();
            }
        });
        // Only the header controls made visible here are shown for each mode; collected questions
        // also start with the filled collect icon.
        if (isxingce) {
            head_collect.setVisibility(View.VISIBLE);
            head_submit.setVisibility(View.VISIBLE);
            head_answercard.setVisibility(View.VISIBLE);
            rlTimeCounter.setVisibility(View.VISIBLE);
        }
        if (iszhuanxiang) {
            head_collect.setVisibility(View.VISIBLE);
            head_submit.setVisibility(View.VISIBLE);
            head_answercard.setVisibility(View.VISIBLE);
            rlTimeCounter.setVisibility(View.VISIBLE);
        }
        if (iscollect_exams) {
            head_collect.setVisibility(View.VISIBLE);
            head_back_question_collect_img.setBackgroundResource(R.drawable.tx_scs);
        }
        if (iswrong_question) {
            head_collect.setVisibility(View.VISIBLE);
            head_submit.setVisibility(View.VISIBLE);
            head_answercard.setVisibility(View.VISIBLE);
            rlTimeCounter.setVisibility(View.VISIBLE);
        }
        if (isFinished) {
            head_collect.setVisibility(View.VISIBLE);
            head_answercard.setVisibility(View.VISIBLE);
        }

        q_footer_num = (TextView) findViewById(R.id.q_footer_num);
        ImageView q_footer_up = (ImageView) findViewById(R.id.q_footer_up);
        q_footer_up.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                up_Question();
            }
        });
        ImageView q_footer_next = (ImageView) findViewById(R.id.q_footer_next);
        q_footer_next.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                next_Question();
            }
        });
    }

    /**
     * isnull stays true only when no question has an answer, and isfinished becomes true when at
     * least one has none. So: nothing answered shows a notice, a partly answered set asks for
     * confirmation, and a fully answered set submits at once.
     */
    public void is_Submit() {
        boolean isnull = true;
        boolean isfinished = false;
        // Clearing isuse means a back press after submitting closes the screen without offering to
        // save.
        isuse = false;
        for (My_Bodys pop_bodys : my_question_list) {
            for (My_QuestionInfo pop_info : pop_bodys.getQuestion_list()) {
                if (pop_info.getUser_answer() != null && !"".equals(pop_info.getUser_answer())) {
                    isnull = false;
                } else {
                    isfinished = true;
                }
            }
        }
        if (!isnull) {
            if (isfinished) {
                final Pop_Question_Submit_ISFinished isf = new Pop_Question_Submit_ISFinished(Question_Activity.this);
                isf.show();
                TextView yes = (TextView) isf.mDialog.findViewById(R.id.s_appupdate_ok_yes);
                TextView no = (TextView) isf.mDialog.findViewById(R.id.s_appupdate_ok_no);
                yes.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The button is disabled while the yes path runs. zhuanxiang enables it
                        // again at once, and xingce enables it in
                        // Put_XingCe_Question_Task.onPostExecute.
                        head_submit.setClickable(false);
                        Intent intent = new Intent();
                        intent.putExtra("my_question_list", gson.toJson(my_question_list));
                        intent.putExtra("time", tvTimeCounter.getText().toString());
                        // zhuanxiang posts its answers and opens its report. Wrong-question redo
                        // opens the same report without posting, and xingce leaves opening the
                        // report to its submit task.
                        if (iszhuanxiang || iswrong_question) {
                            if (iszhuanxiang) submitZhuanXiang(); // 错题重做不提交
                            intent.setClass(Question_Activity.this, Answer_Report_ZhuanXiang_Activity.class);
                            intent.putExtra("title", question.getBodys().get(0).getTitle());
                            intent.putExtra("type", "zhuanxiang");
                            startActivityForResult(intent, 0);
                            head_submit.setClickable(true);
                        }
                        if (isxingce) {
                            new Put_XingCe_Question_Task().execute();
                        }
                        isf.dismiss();
                    }
                });
                no.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        isf.dismiss();
                    }
                });
            } else {
                Intent intent = new Intent();
                intent.putExtra("my_question_list", gson.toJson(my_question_list));
                intent.putExtra("time", tvTimeCounter.getText().toString());
                if (iszhuanxiang || iswrong_question) {
                    if (iszhuanxiang) submitZhuanXiang(); // 错题重做不提交
                    intent.setClass(Question_Activity.this, Answer_Report_ZhuanXiang_Activity.class);
                    intent.putExtra("title", question.getBodys().get(0).getTitle());
                    intent.putExtra("type", "zhuanxiang");
                    startActivityForResult(intent, 0);
                }
                if (isxingce) {
                    new Put_XingCe_Question_Task().execute();
                }
            }
        } else {
            final Pop_Question_Submit_ISnull isn = new Pop_Question_Submit_ISnull(Question_Activity.this);
            isn.show();
            TextView yes = (TextView) isn.mDialog.findViewById(R.id.s_appupdate_ok_yes);
            yes.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    isn.dismiss();
                }
            });
        }
        return;
    }

    private void submitZhuanXiang() {
        // The POST runs on a plain thread, and its result is ignored. The report screen opens
        // without waiting for it.
        new Thread() {
            @Override
            public void run() {
                String answers = createZhuanXiangAnswers();
                List<NameValuePair> valuepair_list = new ArrayList<NameValuePair>();
                valuepair_list.add(new BasicNameValuePair("answers", answers));
                String url = createZhuanXiangSubmitUrl();

                try {
                    HttpUtil.getData(Question_Activity.this, url, valuepair_list, 2);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Builds "bodyid-tid-answer," for each answered question, with letters mapped to digits. Body
     * 7, tid 123 and answer "A,C" give "7-123-1,3,". The trailing comma stays, and nothing
     * answered gives "".
     */
    private String createZhuanXiangAnswers() {
        String answers = "";
        for (My_Bodys pop_bodys : my_question_list) {
            for (My_QuestionInfo pop_info : pop_bodys.getQuestion_list()) {
                if (pop_info.getUser_answer() != null && !"".equals(pop_info.getUser_answer())) {
                    answers += pop_bodys.getBodyid() + "-" + pop_info.getTid() + "-"
                            + replace_Answer(pop_info.getUser_answer()) + ",";
                }
            }
        }
        return answers;
    }

    private String createZhuanXiangSubmitUrl() {
        String zxid = "";
        if (pid_id != null) {
            // zxid is the second-to-last "_" segment of pid_id: "3_15_2" gives "15". With fewer
            // than two segments, or a null pid_id, zxid is empty.
            String[] ids = pid_id.split("_");
            if (ids.length >= 2) {
                zxid = ids[ids.length - 2];
            }
        }
        String url = app_data.getUrl_host() + "/zhuanxiang/subanswer/zxid/" + zxid
                   + "/nums/" + nums + "/iv/" + iv + "/sid/" + app_data.getSid();
        return url;
    }

    /**
     * The answer block used by written questions: it hides the correct-answer row and shows only
     * the analysis content, which is skipped when empty, and the kd text.
     */
    private void setView_Item_Answer_Fro_QA(LinearLayout radiogroup_ll, XingCe_Question_Proinfo proinfos, int position) {
        RelativeLayout question_answer = (RelativeLayout) getLayoutInflater().inflate(R.layout.question_answer, null);
        TextView q_a_jx_text = (TextView) question_answer.findViewById(R.id.q_a_jx_text);
        TextView q_a_kd_text = (TextView) question_answer.findViewById(R.id.q_a_kd_text);
        LinearLayout q_a_daan = (LinearLayout) question_answer.findViewById(R.id.q_a_daan);
        q_a_daan.setVisibility(View.GONE);
        if (proinfos.getContent() != null && !"".equals(proinfos.getContent())) {
            q_a_jx_text.setText("    " + Html.fromHtml(proinfos.getContent()));
        }
        q_a_kd_text.setText(proinfos.getKd());
        radiogroup_ll.addView(question_answer);
    }

    private void setView_Item_Answer(LinearLayout radiogroup_ll, XingCe_Question_Proinfo proinfos, int position) {
        RelativeLayout question_answer = (RelativeLayout) getLayoutInflater()
                .inflate(R.layout.question_answer, null);
        TextView my_answer = (TextView) question_answer.findViewById(R.id.q_a_nda);
        TextView answer = (TextView) question_answer.findViewById(R.id.q_a_da);
        TextView q_a_jx_text = (TextView) question_answer.findViewById(R.id.q_a_jx_text);
        TextView q_a_kd_text = (TextView) question_answer.findViewById(R.id.q_a_kd_text);
        // The user's answer is found through tid_list by pager position, so position must be the
        // position the page was built for.
        My_QuestionInfo my_question_answer_list = my_question_list.get(tid_list.get(position).getBodys_id())
                .getQuestion_list().get(tid_list.get(position).getList_id());
        my_answer.setText(my_question_answer_list.getUser_answer());
        answer.setText(proinfos.getAnswer());
        q_a_jx_text.setText("    " + Html.fromHtml(proinfos.getAnalysis()));
        q_a_kd_text.setText(proinfos.getKd());
        // The check is exact string equality: a multi-choice answer is right only when the sorted,
        // comma-joined letters match the stored answer text. Otherwise the user's answer is shown
        // in red.
        if (proinfos.getAnswer().equals(my_question_answer_list.getUser_answer())) my_answer.setTextColor(Color.parseColor("#619916"));
        else my_answer.setTextColor(Color.parseColor("#c31f28"));
        radiogroup_ll.addView(question_answer);
    }

    private void next_Question() {
        // Nothing moves until a loader has installed the adapter. Past the end, num is clamped
        // back: with sum 10, num 9 becomes 10 and is reset to 9 with a toast.
        if (adapter != null) {
            num++;
            if (num < sum) {
                vpContent.setCurrentItem(num);
            } else {
                num = sum - 1;
                toast.setText("已经是最后一题了.");
                toast.show();
            }
        }
    }

    private void up_Question() {
        // Mirrors next_Question: going below the first question sets num back to 0 and shows a
        // toast.
        if (adapter != null) {
            num--;
            if (num >= 0) {
                vpContent.setCurrentItem(num);
            } else {
                num = 0;
                toast.setText("这是第一题.");
                toast.show();
            }
        }
    }

    /**
     * Picks the page builder from ttype. A missing proinfo or an unknown type returns null, and
     * instantiateItem then adds an empty View. In review mode the answer block goes below the
     * options.
     */
    private View getType(int position) {
        XingCe_Question_Proinfo proinfos = getCurrentProinfos(position);
        View question_judgment = null;
        if (proinfos != null) {
            switch (proinfos.getTtype()) {
                case 1: // 单选
                    question_judgment = (RelativeLayout) getLayoutInflater().inflate(R.layout.question_judgment, null);
                    LinearLayout radiogroup_ll = set_Single_Item(question_judgment, proinfos, position);
                    if (isanswer)
                        setView_Item_Answer(radiogroup_ll, proinfos, position);
                    break;
                case 2: // 判断
                    question_judgment = (RelativeLayout) getLayoutInflater().inflate(R.layout.question_judgment, null);
                    radiogroup_ll = set_Judgment_Item(question_judgment, proinfos, position);
                    if (isanswer)
                        setView_Item_Answer(radiogroup_ll, proinfos, position);
                    break;
                case 3: // 填空
                    question_judgment = (RelativeLayout) getLayoutInflater().inflate(R.layout.question_judgment, null);
                    radiogroup_ll = set_QA_Item(question_judgment, proinfos, position);
                    if (isanswer)
                        setView_Item_Answer_Fro_QA(radiogroup_ll, proinfos, position);
                    break;
                case 4: // 问答
                    question_judgment = (RelativeLayout) getLayoutInflater().inflate(R.layout.question_judgment, null);
                    radiogroup_ll = set_QA_Item1(question_judgment, proinfos, position);
                    if (isanswer)
                        setView_Item_Answer_Fro_QA(radiogroup_ll, proinfos, position);
                    break;
                case 5: // 多选
                    question_judgment = (RelativeLayout) getLayoutInflater().inflate(R.layout.question_judgment, null);
                    radiogroup_ll = set_More_Item(question_judgment, proinfos, position);
                    if (isanswer)
                        setView_Item_Answer(radiogroup_ll, proinfos, position);
                    break;
                default:
            }
        }
        return question_judgment;
    }

    private LinearLayout set_QA_Item(final View question_judgment, final XingCe_Question_Proinfo proinfos, final int position) {
        TextView q_j_text = (TextView) question_judgment.findViewById(R.id.q_j_text);
        if (proinfos.getTitle() != null && !proinfos.getTitle().equals("")) {
            q_j_text.setText("[ 填空题 ] " + Html.fromHtml(proinfos.getTitle()));
        } else {
            q_j_text.setText("[ 填空题 ] ");
        }

        ImageView q_j_text_img = (ImageView) question_judgment.findViewById(R.id.q_j_text_img);
        if (proinfos.getTitles() != null && !proinfos.getTitles().equals("")) {
            // Images are cached on disk under a path built from the image URL plus "img". If the
            // file cannot be loaded yet, a download task saves it there and then sets it.
            if (!setImage(app_data.getFile_image_path() + Tools.changeUrl2Path(proinfos.getTitles()) + "img", q_j_text_img)) {
                new GetImgDATA_Task().execute(proinfos.getTitles(), q_j_text_img);
            }
        } else {
            q_j_text_img.setBackgroundDrawable(null);
        }

        // A baseid that is empty or "0" means the question has no shared material.
        if (proinfos.getBaseid() != null && !"".equals(proinfos.getBaseid()) && !"0".equals(proinfos.getBaseid())) {
            setBaseInfos(question_judgment, proinfos.getBaseid());
        }

        final LinearLayout radiogroup_ll = (LinearLayout) question_judgment.findViewById(R.id.q_j_radiogroup);
        String user_answer = my_question_list.get(tid_list.get(position).getBodys_id()).getQuestion_list()
                .get(tid_list.get(position).getList_id()).getUser_answer();
        // For an answered written question, the analysis is added here only outside review mode,
        // because in review getType adds it itself and the page would otherwise show it twice.
        if (user_answer != null && !"".equals(user_answer)) {
            if (!isanswer) {
                setView_Item_Answer_Fro_QA(radiogroup_ll, proinfos, position);
            }
        } else {
            final RelativeLayout j_radiobutton_a = (RelativeLayout) getLayoutInflater().inflate(
                    R.layout.question_qa_item, null);
            final EditText editText = (EditText) j_radiobutton_a.findViewById(R.id.q_q_i_editText);
            final TextView tv = (TextView) j_radiobutton_a.findViewById(R.id.q_q_i_submit);
            tv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The answer is stored locally first and then posted. The button is disabled
                    // so the same page cannot post twice. The task sends new_question_id, which is
                    // the tid of the page on screen and so of the tapped button.
                    add_My_Answer(proinfos, editText.getText().toString(), position);
                    new Get_Questions_And_Answers_Submit_Task().execute(
                            editText.getText().toString(), radiogroup_ll);
                    tv.setClickable(false);
                }
            });
            radiogroup_ll.addView(j_radiobutton_a);
        }

        return radiogroup_ll;
    }

    /**
     * Same flow as set_QA_Item, with a different label; a change to one usually needs the same
     * change in the other.
     */
    private LinearLayout set_QA_Item1(final View question_judgment, final XingCe_Question_Proinfo proinfos, final int position) {
        TextView q_j_text = (TextView) question_judgment.findViewById(R.id.q_j_text);
        if (proinfos.getTitle() != null && !proinfos.getTitle().equals("")) {
            q_j_text.setText("[ 问答题 ] " + Html.fromHtml(proinfos.getTitle()));
        } else {
            q_j_text.setText("[ 问答题 ] ");
        }
        ImageView q_j_text_img = (ImageView) question_judgment.findViewById(R.id.q_j_text_img);
        if (proinfos.getTitles() != null && !proinfos.getTitles().equals("")) {
            if (!setImage(app_data.getFile_image_path() + Tools.changeUrl2Path(proinfos.getTitles()) + "img", q_j_text_img)) {
                new GetImgDATA_Task().execute(proinfos.getTitles(), q_j_text_img);
            }
        } else {
            q_j_text_img.setBackgroundDrawable(null);
        }
        if (proinfos.getBaseid() != null && !"".equals(proinfos.getBaseid()) && !"0".equals(proinfos.getBaseid())) {
            setBaseInfos(question_judgment, proinfos.getBaseid());
        }
        final LinearLayout radiogroup_ll = (LinearLayout) question_judgment.findViewById(R.id.q_j_radiogroup);
        String user_answer = my_question_list.get(tid_list.get(position).getBodys_id()).getQuestion_list()
                .get(tid_list.get(position).getList_id()).getUser_answer();
        if (user_answer != null && !"".equals(user_answer)) {
            if (!isanswer) {
                setView_Item_Answer_Fro_QA(radiogroup_ll, proinfos, position);
            }
        } else {
            final RelativeLayout j_radiobutton_a = (RelativeLayout) getLayoutInflater().inflate(
                    R.layout.question_qa_item, null);
            final EditText editText = (EditText) j_radiobutton_a.findViewById(R.id.q_q_i_editText);
            final TextView tv = (TextView) j_radiobutton_a.findViewById(R.id.q_q_i_submit);
            tv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    add_My_Answer(proinfos, editText.getText().toString(), position);
                    new Get_Questions_And_Answers_Submit_Task().execute(
                            editText.getText().toString(), radiogroup_ll);
                    tv.setClickable(false);
                }
            });
            radiogroup_ll.addView(j_radiobutton_a);
        }

        return radiogroup_ll;
    }

    private void setBaseInfos(View question_judgment, String baseinfoid) {
        final LinearLayout baseinfo_ll = (LinearLayout) question_judgment.findViewById(R.id.q_j_info);
        final TextView text = (TextView) baseinfo_ll.findViewById(R.id.q_j_info_text);
        ImageView image = (ImageView) baseinfo_ll.findViewById(R.id.q_j_info_img);
        // Shared material is looked up by baseid in the paper's baseinfo map; if there is no
        // entry, the section stays hidden.
        if (question.getBaseinfo().get(baseinfoid) != null) {
            final XingCe_Question_Baseinfo baseinfo = question.getBaseinfo().get(baseinfoid);
            if (baseinfo != null) {
                baseinfo_ll.setVisibility(View.VISIBLE);

                final URLImageParser p = new URLImageParser(text, this, containerWidth);
                // The parser loads inline images asynchronously. When they arrive, the HTML is
                // parsed again so that the text is laid out with the images in place.
                p.setOnLoadOkListener(new OnLoadOkListener() {
                    @Override
                    public void invalidate() {
                        text.setText(Html.fromHtml(baseinfo.getContent(), p, null));
                    }
                });
                text.setText(Html.fromHtml(baseinfo.getContent(), p, null));

                if (baseinfo.getTitles() != null && !"".equals(baseinfo.getTitles())) {
                    if (!setImage(app_data.getFile_image_path() + Tools.changeUrl2Path(baseinfo.getTitles()) + "img", image)) {
                        new GetImgDATA_Task().execute(baseinfo.getTitles(), image);
                    }
                } else {
                    image.setBackgroundDrawable(null);
                }
            }
        }
    }

    private LinearLayout set_Single_Item(final View question_judgment, final XingCe_Question_Proinfo proinfos, final int position) {
        // When the question has a title image, option labels drop the ". " after the letter.
        Boolean ISIMAGES = false;
        TextView q_j_text = (TextView) question_judgment.findViewById(R.id.q_j_text);
        if (proinfos.getTitle() != null && !proinfos.getTitle().equals("")) {
            q_j_text.setText("[ 单选题 ] " + Html.fromHtml(proinfos.getTitle()));
        } else {
            q_j_text.setText("[ 单选题 ] ");
        }
        ImageView q_j_text_img = (ImageView) question_judgment.findViewById(R.id.q_j_text_img);
        if (proinfos.getTitles() != null && !proinfos.getTitles().equals("")) {
            ISIMAGES = true;
            if (!setImage(app_data.getFile_image_path() + Tools.changeUrl2Path(proinfos.getTitles()) + "img", q_j_text_img)) {
                new GetImgDATA_Task().execute(proinfos.getTitles(), q_j_text_img);
            }
        } else {
            q_j_text_img.setBackgroundDrawable(null);
        }

        if (proinfos.getBaseid() != null && !"".equals(proinfos.getBaseid()) && !"0".equals(proinfos.getBaseid())) {
            setBaseInfos(question_judgment, proinfos.getBaseid());
        }
        final LinearLayout radiogroup_ll = (LinearLayout) question_judgment.findViewById(R.id.q_j_radiogroup);

        item_list.clear();
        // Option texts are separated by "&&", but optionnum decides how many rows are drawn. If
        // there are fewer parts than rows, the extra rows show only their letter.
        String[] option = proinfos.getOption().split("\\&\\&");
        int optionnum = Integer.parseInt(proinfos.getOptionnum());
        for (int i = 0; i < optionnum; i++) {
            final RelativeLayout j_radiobutton = (RelativeLayout) getLayoutInflater().inflate(
                    R.layout.question_judgment_item, null);
            String q_j_r_tag;

            if (ISIMAGES) {
                q_j_r_tag = sort_en.get(i);
            } else q_j_r_tag = sort_en.get(i) + ". ";

            if (option.length > i) {
                q_j_r_tag += option[i];
            }
            TextView j_item_text = (TextView) j_radiobutton.findViewById(R.id.q_j_i_text);
            j_item_text.setText(Html.fromHtml(q_j_r_tag));
            // The letter tag is how the click handlers and the restore step find this row again
            // with findViewWithTag.
            j_radiobutton.setTag(sort_en.get(i));
            j_radiobutton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!isanswer)
                        onClickListener_Judgment(proinfos, radiogroup_ll, (String) view.getTag(), true, position);
                }
            });
            radiogroup_ll.addView(j_radiobutton);

            item_list.add(sort_en.get(i));
        }
        String user_answer = my_question_list.get(tid_list.get(position).getBodys_id()).getQuestion_list()
                .get(tid_list.get(position).getList_id()).getUser_answer();
        // A stored answer is restored through the handler that does not advance, so building a
        // page never moves the pager. This still sets isuse.
        if (user_answer != null && !"".equals(user_answer)) {
            onClickListener_Judgment(proinfos, radiogroup_ll, user_answer, position);
        }

        return radiogroup_ll;
    }

    private LinearLayout set_Judgment_Item(final View question_judgment, final XingCe_Question_Proinfo proinfos,
                                           final int position) {
        TextView q_j_text = (TextView) question_judgment.findViewById(R.id.q_j_text);
        if (proinfos.getTitle() != null && !proinfos.getTitle().equals("")) {
            q_j_text.setText("[ 判断题 ] " + Html.fromHtml(proinfos.getTitle()));
        } else {
            q_j_text.setText("[ 判断题 ] ");
        }
        ImageView q_j_text_img = (ImageView) question_judgment.findViewById(R.id.q_j_text_img);
        if (proinfos.getTitles() != null && !proinfos.getTitles().equals("")) {
            if (!setImage(app_data.getFile_image_path() + Tools.changeUrl2Path(proinfos.getTitles()) + "img", q_j_text_img)) {
                new GetImgDATA_Task().execute(proinfos.getTitles(), q_j_text_img);
            }
        } else {
            q_j_text_img.setBackgroundDrawable(null);
        }

        if (proinfos.getBaseid() != null && !"".equals(proinfos.getBaseid()) && !"0".equals(proinfos.getBaseid())) {
            setBaseInfos(question_judgment, proinfos.getBaseid());
        }
        final LinearLayout radiogroup_ll = (LinearLayout) question_judgment.findViewById(R.id.q_j_radiogroup);

        item_list.clear();

        // True/false questions always have exactly two rows, A and B, and taps on them do not
        // advance to the next question.
        final RelativeLayout j_radiobutton_a = (RelativeLayout) getLayoutInflater().inflate(
                R.layout.question_judgment_item, null);
        TextView j_item_text_a = (TextView) j_radiobutton_a.findViewById(R.id.q_j_i_text);
        j_item_text_a.setText("A. 正确");
        j_radiobutton_a.setTag("A");
        j_radiobutton_a.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isanswer)
                    onClickListener_Judgment(proinfos, radiogroup_ll, (String) view.getTag(), position);
            }
        });
        radiogroup_ll.addView(j_radiobutton_a);
        item_list.add("A");

        final RelativeLayout j_radiobutton_b = (RelativeLayout) getLayoutInflater().inflate(
                R.layout.question_judgment_item, null);
        TextView j_item_text_b = (TextView) j_radiobutton_b.findViewById(R.id.q_j_i_text);
        j_item_text_b.setText("B. 错误");
        j_radiobutton_b.setTag("B");
        j_radiobutton_b.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isanswer)
                    onClickListener_Judgment(proinfos, radiogroup_ll, (String) view.getTag(), position);
            }
        });
        radiogroup_ll.addView(j_radiobutton_b);
        item_list.add("B");

        String user_answer = my_question_list.get(tid_list.get(position).getBodys_id()).getQuestion_list()
                .get(tid_list.get(position).getList_id()).getUser_answer();
        if (user_answer != null && !"".equals(user_answer)) {
            onClickListener_Judgment(proinfos, radiogroup_ll, user_answer, position);
        }

        return radiogroup_ll;
    }

    private LinearLayout set_More_Item(final View question_judgment, final XingCe_Question_Proinfo proinfos, final int position) {
        Boolean ISIMAGES = false;
        TextView q_j_text = (TextView) question_judgment.findViewById(R.id.q_j_text);
        if (proinfos.getTitle() != null && !proinfos.getTitle().equals("")) {
            q_j_text.setText("[ 多选题 ] " + Html.fromHtml(proinfos.getTitle()));
        } else {
            q_j_text.setText("[ 多选题 ] ");
        }

        ImageView q_j_text_img = (ImageView) question_judgment.findViewById(R.id.q_j_text_img);
        if (proinfos.getTitles() != null && !proinfos.getTitles().equals("")) {
            ISIMAGES = true;
            if (!setImage(app_data.getFile_image_path() + Tools.changeUrl2Path(proinfos.getTitles()) + "img", q_j_text_img)) {
                new GetImgDATA_Task().execute(proinfos.getTitles(), q_j_text_img);
            }
        } else {
            q_j_text_img.setBackgroundDrawable(null);
        }

        if (proinfos.getBaseid() != null && !"".equals(proinfos.getBaseid()) && !"0".equals(proinfos.getBaseid())) {
            setBaseInfos(question_judgment, proinfos.getBaseid());
        }

        final LinearLayout radiogroup_ll = (LinearLayout) question_judgment.findViewById(R.id.q_j_radiogroup);

        item_list.clear();
        String[] option = proinfos.getOption().split("\\&\\&");
        int optionnum = Integer.parseInt(proinfos.getOptionnum());
        for (int i = 0; i < optionnum; i++) {
            final RelativeLayout j_radiobutton = (RelativeLayout) getLayoutInflater().inflate(
                    R.layout.question_more_item, null);
            String q_j_r_tag;

            if (ISIMAGES) {
                q_j_r_tag = sort_en.get(i);
            } else q_j_r_tag = sort_en.get(i) + ". ";

            if (option.length > i) {
                q_j_r_tag += option[i];
            }
            TextView j_item_text = (TextView) j_radiobutton.findViewById(R.id.q_j_i_text);
            j_item_text.setText(Html.fromHtml(q_j_r_tag));
            j_radiobutton.setTag(sort_en.get(i));
            j_radiobutton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!isanswer)
                        onClickListener_More(proinfos, (String) view.getTag(), position, radiogroup_ll);
                }
            });
            radiogroup_ll.addView(j_radiobutton);

            item_list.add(sort_en.get(i));
        }

        String user_answer = my_question_list.get(tid_list.get(position).getBodys_id()).getQuestion_list()
                .get(tid_list.get(position).getList_id()).getUser_answer();
        if (user_answer != null && !"".equals(user_answer)) {
            // A stored multi-choice answer is a comma list such as "A,C". Each letter is
            // highlighted without being written back.
            for (String user_an : user_answer.split("\\,")) {
                onClickListener_More_NoAdd(radiogroup_ll, user_an);
            }
        }

        return radiogroup_ll;
    }

    private void onClickListener_More(XingCe_Question_Proinfo proinfos, String vtag, int position, LinearLayout radiogroup_ll) {
        isuse = true;
        RelativeLayout j_rb = (RelativeLayout) radiogroup_ll.findViewWithTag(vtag);
        ImageView j_item_icon = (ImageView) j_rb.findViewById(R.id.q_j_i_icon);
        String current = my_question_list.get(tid_list.get(position).getBodys_id()).getQuestion_list()
                .get(tid_list.get(position).getList_id()).getUser_answer();
        more_item.clear(); // 本题已选的选项
        // The selection is rebuilt from the stored answer, not from the row highlights, so the
        // stored answer is the only source of state.
        if (current != null && !"".equals(current)) more_item.addAll(Arrays.asList(current.split(",")));
        if (more_item.contains(vtag)) {
            more_item.remove(vtag);
            j_item_icon.setImageResource(R.drawable.tx_fw);
            j_rb.setBackgroundColor(Color.parseColor(bg_notSelect));
        } else {
            more_item.add(vtag);
            j_item_icon.setImageResource(R.drawable.tx_fd);
            j_rb.setBackgroundColor(Color.parseColor(bg_selected));
        }
        // Sorting keeps the answer in a fixed order: stored "C" plus a tap on A gives "A,C".
        // Removing the last letter stores "", which counts as unanswered.
        Collections.sort(more_item); // 按选项顺序 A、B、C…

        String my_answer = "";
        int i = 0;
        for (String item : more_item) {
            if (i == 0)
                my_answer = item;
            else
                my_answer += "," + item;
            i++;
        }
        add_My_Answer(proinfos, my_answer, position);
    }

    /**
     * Only changes how the row looks. If no row carries the tag, the lookup returns null and the
     * method throws.
     */
    private void onClickListener_More_NoAdd(LinearLayout radiogroup_ll, String vtag) {
        RelativeLayout j_rb = (RelativeLayout) radiogroup_ll.findViewWithTag(vtag);
        ImageView j_item_icon = (ImageView) j_rb.findViewById(R.id.q_j_i_icon);
        j_item_icon.setImageResource(R.drawable.tx_fd);
        j_rb.setBackgroundColor(Color.parseColor(bg_selected));
    }

    private void onClickListener_Judgment(XingCe_Question_Proinfo proinfos, LinearLayout radiogroup_ll, String vtag, int position) {
        isuse = true;
        for (String q_j_r_tag : sort_en) {
            // The search is limited to this page's group, so rows with the same letters on
            // neighbouring pages are not touched.
            if (radiogroup_ll.findViewWithTag(q_j_r_tag) == null) continue; // 只看本题的选项
            if (q_j_r_tag.equals(vtag)) {
                RelativeLayout j_rb = (RelativeLayout) radiogroup_ll.findViewWithTag(q_j_r_tag);
                ImageView j_item_icon = (ImageView) j_rb.findViewById(R.id.q_j_i_icon);
                j_item_icon.setImageResource(R.drawable.tx_xz);
                j_rb.setBackgroundColor(Color.parseColor(bg_selected));
                // The chosen letter becomes the whole answer, which replaces any earlier choice.
                add_My_Answer(proinfos, q_j_r_tag, position);
            } else {
                RelativeLayout j_rb = (RelativeLayout) radiogroup_ll.findViewWithTag(q_j_r_tag);
                ImageView j_item_icon = (ImageView) j_rb.findViewById(R.id.q_j_i_icon);
                j_item_icon.setImageResource(R.drawable.tx_mr);
                j_rb.setBackgroundColor(Color.parseColor(bg_notSelect));
            }
        }
    }

    private void onClickListener_Judgment(XingCe_Question_Proinfo proinfos, LinearLayout radiogroup_ll, String vtag, boolean isSingleItem, int position) {
        isuse = true;
        for (String q_j_r_tag : sort_en) {
            if (radiogroup_ll.findViewWithTag(q_j_r_tag) == null) continue; // 只看本题的选项
            if (q_j_r_tag.equals(vtag)) {
                RelativeLayout j_rb = (RelativeLayout) radiogroup_ll.findViewWithTag(q_j_r_tag);
                ImageView j_item_icon = (ImageView) j_rb.findViewById(R.id.q_j_i_icon);
                j_item_icon.setImageResource(R.drawable.tx_xz);
                j_rb.setBackgroundColor(Color.parseColor(bg_selected));
                add_My_Answer(proinfos, q_j_r_tag, position);
            } else {
                RelativeLayout j_rb = (RelativeLayout) radiogroup_ll.findViewWithTag(q_j_r_tag);
                ImageView j_item_icon = (ImageView) j_rb.findViewById(R.id.q_j_i_icon);
                j_item_icon.setImageResource(R.drawable.tx_mr);
                j_rb.setBackgroundColor(Color.parseColor(bg_notSelect));
            }
        }
        // Only real single-choice taps pass true; restore and true/false calls never advance.
        if (isSingleItem) handler.postDelayed(nextQustionTask, 100);
    }

    private void add_My_Answer(XingCe_Question_Proinfo proinfos, String user_answer, int position) {
        My_QuestionInfo q_info = my_question_list.get(tid_list.get(position).getBodys_id()).getQuestion_list()
                .get(tid_list.get(position).getList_id());
        // The correct answer is copied in alongside the user's so that the serialized answer store
        // carries both to the report screens.
        q_info.setUser_answer(user_answer);
        q_info.setAnswer(proinfos.getAnswer());
    }

    class GetImgDATA_Task extends AsyncTask<Object, Integer, String> {
        private String image_url;
        private ImageView iv;

        @Override
        protected String doInBackground(Object... params) {
            // This ImageView field hides the activity's int iv inside the task.
            image_url = (String) params[0];
            iv = (ImageView) params[1];

            try {
                HttpEntity entity = HttpUtil.getEntity(image_url, null, 1);
                Bitmap bm = BitmapUtils.getBitmap(EntityUtils.toByteArray(entity), 1);
                // The file is written to the same path setImage reads. After an IOException no
                // file exists, so onPostExecute's setImage returns false and the image stays
                // empty.
                BitmapUtils.save(bm, app_data.getFile_image_path() + Tools.changeUrl2Path(image_url) + "img");
            } catch (IOException e) {
                e.printStackTrace();
            }

            return image_url;
        }

        @Override
        protected void onPostExecute(String result) {
            setImage(app_data.getFile_image_path() + Tools.changeUrl2Path(image_url) + "img", iv);
        }
    }

    class GetUserQuestionLog extends AsyncTask<Boolean, Integer, String> {
        @Override
        protected String doInBackground(Boolean... params) {
            return null;
        }
    }

    private boolean setImage(String path, ImageView iv) {
        boolean isSet = false;
        // Bitmaps are decoded to fit the screen width minus size_24dp. A null result means the
        // file is not cached yet, and the caller then downloads it.
        final Bitmap bm = BitmapUtils.getBitmap(path, getWindowManager().getDefaultDisplay().getWidth()
                - getResources().getDimensionPixelSize(R.dimen.size_24dp));
        if (bm != null) {
            iv.setImageBitmap(bm);
            iv.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The full-size viewer receives the bitmap through the application object, not
                    // through the intent.
                    app_data.setToShowPic(bm);
                    Intent intent = new Intent(Question_Activity.this, Exam_ShowPic_Activity.class);
                    startActivity(intent);
                }
            });
            isSet = true;
        }
        return isSet;
    }

    class Get_Collect_DATA_Task extends AsyncTask<String, Integer, String> {
        private String url;
        private String result;
        private String error;

        @Override
        protected String doInBackground(String... params) {
            url = app_data.getUrl_host() + "/user/storeques/pid_id/" + pid_id + "/sid/" + app_data.getSid();
            result = HTTP_Tool.getData(url);
            try {
                // If the reply does not parse as a question, its "error" field is kept for the
                // failure toast.
                question = gson.fromJson(result, XingCe_Question.class);
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    error = jsonObject.getString("error");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // Success requires that the first body has tids. All questions in that first body
                // are then marked "1" so their collect icon shows filled and a tap removes them.
                if (question != null && question.getBodys().get(0).getTid() != null && question.getBodys().get(0).getTid().size() != 0) {
                    setView();
                    new_question_id = tid_list.get(num).getTid();
                    for (My_QuestionInfo info : my_question_list.get(0).getQuestion_list()) {
                        info.setIscollect("1");
                    }
                    q_footer_num.setText((num + 1) + "/" + sum);
                    new_question_id = tid_list.get(num).getTid();
                    proinfos = question.getProinfos().get(new_question_id);
                    setupViewPager();
                    vpContent.setCurrentItem(num);
                } else {
                    toast.setText("获取数据失败!" + error);
                    toast.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                progressDialog.dismiss();
            }
        }
    }

    class Get_ZhuanXiang_DATA_Task extends AsyncTask<String, Integer, String> {
        private String url;
        private String result;
        private String error;

        @Override
        protected String doInBackground(String... params) {
            url = app_data.getUrl_host() + "/zhuanxiang/initajaxpaper/pid_id/" + pid_id + "/nums/" + nums + "/sid/" + app_data.getSid();
            result = HTTP_Tool.getData(url);
            try {
                JSONObject jsonObject = new JSONObject(result);
                // "error" is read before "iv", so a JSONException from either field leaves iv at
                // its previous value, and a value of 0 or less skips the question fetch.
                error = jsonObject.getString("error");
                iv = jsonObject.getInt("iv");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (iv > 0) {
                url = app_data.getUrl_host() + "/zhuanxiang/doanswer/pid_id/" + pid_id + "/nums/" + nums
                    + "/iv/" + iv + "/sid/" + app_data.getSid();
                result = HTTP_Tool.getData(url);
                // The question set only comes from the second request, and the iv from the first
                // is part of its URL.
                question = gson.fromJson(result, XingCe_Question.class);
                if (question == null) {
                    try {
                        JSONObject jsonObject1 = new JSONObject(result);
                        error = jsonObject1.getString("error");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                if (question != null) {
                    setView();
                    q_footer_num.setText((num + 1) + "/" + sum);
                    new_question_id = tid_list.get(num).getTid();
                    proinfos = question.getProinfos().get(new_question_id);
                    setupViewPager();
                    vpContent.setCurrentItem(num);
                } else {
                    toast.setText("获取数据失败!" + error);
                    toast.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                progressDialog.dismiss();
            }
        }
    }

    class Get_WrongByNum_DATA_Task extends AsyncTask<String, Integer, String> {
        private String q_num;
        private String pid_id;

        private String url;
        private String result;

        private String iv;
        private String q_url;
        private String q_result;

        private XingCe_Question new_question;
        private String error;

        @Override
        protected String doInBackground(String... params) {
            q_num = params[0];
            pid_id = params[1];

            url = app_data.getUrl_host() + "/zhuanxiang/initwrAjaxPaper/pid_id/" + pid_id + "/nums/" + q_num + "/sid/" + app_data.getSid();
            result = HTTP_Tool.getData(url);

            try {
                JSONObject jsonObject = new JSONObject(result);
                iv = jsonObject.getString("iv");
                if (iv != null && !"".equals(iv)) {
                    q_url = app_data.getUrl_host()
                        + "/zhuanxiang/doanswer/pid_id/" + pid_id + "/nums/" + q_num
                        + "/iv/" + iv + "/sid/" + app_data.getSid();
                    try {
                        q_result = HTTP_Tool.getData(q_url);
                        new_question = gson.fromJson(q_result, XingCe_Question.class);
                        // When a question set already exists, the new tids are appended to its
                        // first body and the new proinfos, baseinfo and images are merged in.
                        // Otherwise the new set is taken as it is.
                        if (new_question.getBodys().get(0).getTid().size() != 0) {
                            if (question != null) {
                                question.getBodys().get(0).getTid()
                                        .addAll(new_question.getBodys().get(0).getTid());
                                question.getProinfos().putAll(new_question.getProinfos());
                                question.getBaseinfo().putAll(new_question.getBaseinfo());
                                question.getImage().addAll(new_question.getImage());
                            } else {
                                question = new_question;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        try {
                            JSONObject jsonObject1 = new JSONObject(q_result);
                            error = jsonObject1.getString("error");
                        } catch (JSONException e1) {
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // Success is judged by this request's own result, not by the merged `question`.
                if (new_question != null && new_question.getBodys().get(0).getTid() != null && new_question.getBodys().get(0).getTid().size() != 0) {
                    setView();
                    q_footer_num.setText((num + 1) + "/" + sum);
                    new_question_id = tid_list.get(num).getTid();
                    setupViewPager();
                    vpContent.setCurrentItem(num);
                } else {
                    toast.setText("获取数据失败!" + error);
                    toast.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                progressDialog.dismiss();
            }
        }
    }

    class Get_Finished_DATA_Task extends AsyncTask<String, Integer, String> {
        private String url;
        private String result = "";
        File_Tool file = new File_Tool();

        @Override
        protected String doInBackground(String... params) {
            /*
            得到试卷信息
			 */
            url = app_data.getUrl_host() + "/page/doanswer/id/" + testpaper_id + "/testid/" + test_id + "/sid/" + app_data.getSid();
            result = HTTP_Tool.getData(url);
            // An empty reply falls back to the file named after the paper id, which
            // Put_XingCe_Question_Task writes when a submit fails.
            if ("".equals(result)) {
                result = file.readFileSdcardFile(testpaper_id);
            }

            question = gson.fromJson(result, XingCe_Question.class);
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                if (question != null) {
                    setView();
                    // The starting page comes from the 1-based sort_id extra, so "1" opens the
                    // first question.
                    num = Integer.parseInt(getIntent().getStringExtra("sort_id")) - 1;
                    q_footer_num.setText((num + 1) + "/" + sum);
                    new_question_id = tid_list.get(num).getTid();
                    proinfos = question.getProinfos().get(new_question_id);
                    setupViewPager();
                    vpContent.setCurrentItem(num);
                } else {
                    toast.setText("获取数据失败!");
                    toast.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                progressDialog.dismiss();
            }
        }
    }

    class Get_XingCe_DATA_Task extends AsyncTask<String, Integer, String> {
        private String url;
        private String result;

        @Override
        protected String doInBackground(String... params) {
            try {
                // When isInfoByTestpaperid returns true, the paper is fetched from the server,
                // stamped with today's date in yyyy-MM-dd and added to the database; otherwise it
                // is read from the database.
                if (sqlite.isInfoByTestpaperid(testpaper_id)) {
                    url = app_data.getUrl_host() + "/page/doanswer/id/" + testpaper_id + "/sid/" + app_data.getSid();
                    result = HTTP_Tool.getData(url);
                    question = gson.fromJson(result, XingCe_Question.class);

                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                    question.getInfo().setDate(formatter.format(new Date()));
                    sqlite.addQuestion(question);
                } else {
                    question = sqlite.getQuestion(testpaper_id, sqlite.getReadableDatabase());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (isunfinished) {
                try {
                    String isunfinished_url = app_data.getUrl_host() + "/page/GetsSave/id/" + testpaper_id + "/sid/" + app_data.getSid();
                    String isunfinished_result = HTTP_Tool.getData(isunfinished_url);
                    // Saved answers come from the server as a tid-to-answer map. If that is null
                    // or empty, the local "isunfinished" file written by WriteSDFile_DATA_Task is
                    // used.
                    isunfinished_my_question_list = gson.fromJson(isunfinished_result, new TypeToken<HashMap<String, String>>() {
                    }.getType());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (isunfinished_my_question_list == null || isunfinished_my_question_list.size() == 0) {
                    File_Tool file = new File_Tool();
                    String file_str = file.readFileSdcardFile("isunfinished" + testpaper_id);
                    isunfinished_my_question_list = gson.fromJson(file_str, new TypeToken<HashMap<String, String>>() {
                    }.getType());
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            if (question != null) {
                try {
                    setView();
                    q_footer_num.setText((num + 1) + "/" + sum);
                    new_question_id = tid_list.get(num).getTid();
                    proinfos = question.getProinfos().get(new_question_id);
                    setupViewPager();
                    vpContent.setCurrentItem(num);
                } catch (Exception e) {
                    e.printStackTrace();
                    toast.setText("获取数据失败!");
                    toast.show();
                }
            } else {
                toast.setText("获取数据失败!");
                toast.show();
            }

            progressDialog.dismiss();
        }
    }

    // 提交 试题
    class Put_XingCe_Question_Task extends AsyncTask<Object, Integer, String> {
        private String result;
        private String answers = "";
        private String flag;

        boolean isSubmitted = false;
        File_Tool file = new File_Tool();

        @Override
        protected String doInBackground(Object... params) {
            for (My_Bodys pop_bodys : my_question_list) {
                for (My_QuestionInfo pop_info : pop_bodys.getQuestion_list()) {
                    if (pop_info.getUser_answer() != null && !"".equals(pop_info.getUser_answer())) {
                        // xingce entries end with "|" rather than ",": tid 124 of body 7 with
                        // answer "B,D" gives "7-124-2,4|".
                        answers += pop_bodys.getBodyid() + "-" + pop_info.getTid() + "-"
                                + replace_Answer(pop_info.getUser_answer()) + "|";
                    }
                }
            }

            List<NameValuePair> valuepair_list = new ArrayList<NameValuePair>();
            valuepair_list.add(new BasicNameValuePair("answers", answers));
            long endtime = System.currentTimeMillis();
            long starttime_data = (endtime - starttime) / 1000;
            try {
                String url = app_data.getUrl_host() + "/page/subAnswer/id/" + testpaper_id
                    + "/starttime/" + starttime_data + "/sid/" + app_data.getSid();
                // The request carries the seconds elapsed since setView. The returned "flag" is
                // passed on to the report as testid.
                result = HttpUtil.getData(Question_Activity.this, url, valuepair_list, 2);
                JSONObject j = new JSONObject(result);

                flag = j.getString("flag");
                isSubmitted = true;
            } catch (Exception e) {
                e.printStackTrace();
                // On any failure, the answers are written into the paper as panswers and saved
                // under the paper id, so Get_Finished_DATA_Task can show them without a
                // connection.
                for (My_Bodys pop_bodys : my_question_list) {
                    for (My_QuestionInfo pop_info : pop_bodys.getQuestion_list()) {
                        if (pop_info.getUser_answer() != null && !"".equals(pop_info.getUser_answer())) {
                            question.getProinfos().get(pop_info.getTid()).setPanswers(pop_info.getUser_answer());
                        }
                    }
                }
                file.writeFileSdcardFile(testpaper_id, gson.toJson(question));
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // A null or empty reply opens the report in offline mode. A successful parse opens the
            // normal report, and a non-empty reply that fails to parse opens neither.
            if ((result == null || "".equals(result)) && my_question_list != null) {
                Intent intent = new Intent();
                intent.putExtra("my_question_list",
                        gson.toJson(my_question_list));
                intent.putExtra("title", question.getInfo().getTitle());
                intent.putExtra("isOffLine", true);
                intent.putExtra("paperid", testpaper_id);
                intent.putExtra("time", tvTimeCounter.getText()
                        .toString());
                intent.setClass(Question_Activity.this, Answer_Report_Shijuan_Activity.class);
                startActivityForResult(intent, 0);
            }

            if (isSubmitted) {
                Intent intent = new Intent();
                intent.putExtra("my_question_list",
                        gson.toJson(my_question_list));
                intent.putExtra("time", tvTimeCounter.getText()
                        .toString());
                intent.setClass(Question_Activity.this, Answer_Report_Shijuan_Activity.class);
                intent.putExtra("title", question.getInfo().getTitle());
                intent.putExtra("type", "xingce");
                intent.putExtra("paperid", testpaper_id);
                intent.putExtra("testid", flag);
                startActivityForResult(intent, 0);
            }

            head_submit.setClickable(true);
        }
    }

    // 获取提交问答信息
    class Get_Questions_And_Answers_Submit_Task extends AsyncTask<Object, Integer, String> {
        private String answers;
        private LinearLayout radiogroup_ll;

        private String result;
        private TextView my_tv, q_a_jx_text, q_a_kd_text;
        private RelativeLayout rl;
        private int f = 0;
        /**
         * The field is initialized when the task is created on the UI thread, so the analysis
         * shown matches the page that was submitted even after the user turns the page.
         */
        private XingCe_Question_Proinfo submitted = proinfos; // 提交时显示的试题，翻页后不变

        @Override
        protected String doInBackground(Object... params) {
            answers = (String) params[0];
            radiogroup_ll = (LinearLayout) params[1];

            List<NameValuePair> valuepair_list = new ArrayList<NameValuePair>();
            valuepair_list.add(new BasicNameValuePair("data_id", new_question_id));
            valuepair_list.add(new BasicNameValuePair("answers", answers));
            try {
                String url = app_data.getUrl_host() + "/page/subjectsave" + "/sid/" + app_data.getSid();
                result = HttpUtil.getData(Question_Activity.this, url, valuepair_list, 2);
                JSONObject jsonobject = new JSONObject(result);
                f = jsonobject.getInt("f");
            } catch (OffNetException e) {
                e.printStackTrace();
                // The "ConnectException" marker lets onPostExecute tell a missing connection apart
                // from a server refusal.
                return "ConnectException";
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            if ("ConnectException".equals(result)) {
                toast.setText("网络连接失败，请检查一下网络设置！");
                toast.show();
            } else {
                // Only f == 1 counts as success. The user's text, the analysis and the kd panel
                // are then added under that page's input.
                if (f == 1) {
                    toast.setText("提交成功!");
                    toast.show();
                    rl = (RelativeLayout) getLayoutInflater().inflate(R.layout.question_answer_qa, null);
                    my_tv = (TextView) rl.findViewById(R.id.q_a_my_jx_text);
                    q_a_jx_text = (TextView) rl.findViewById(R.id.q_a_jx_text);
                    q_a_kd_text = (TextView) rl.findViewById(R.id.q_a_kd_text);
                    my_tv.setText(answers);
                    q_a_jx_text.setText("    " + Html.fromHtml(submitted.getContent()));
                    q_a_kd_text.setText(submitted.getKd());
                    radiogroup_ll.addView(rl);
                } else {
                    toast.setText("提交失败!");
                    toast.show();
                }
            }
        }
    }

    class Save_ISUnFinished_DATA_Task extends AsyncTask<Boolean, Integer, String> {
        private String result;
        private String answers = "";

        @Override
        protected String doInBackground(Boolean... params) {
            for (My_Bodys pop_bodys : my_question_list) {
                for (My_QuestionInfo pop_info : pop_bodys.getQuestion_list()) {
                    if (pop_info.getUser_answer() != null && !"".equals(pop_info.getUser_answer())) {
                        // Uses the same "bodyid-tid-answer|" format as a final xingce submit, but
                        // posts it to the save endpoint and ignores the reply.
                        answers += pop_bodys.getBodyid() + "-" + pop_info.getTid() + "-"
                                + replace_Answer(pop_info.getUser_answer()) + "|";
                    }
                }
            }
            List<NameValuePair> valuepair_list = new ArrayList<NameValuePair>();
            valuepair_list.add(new BasicNameValuePair("answers", answers));
            try {
                String url = app_data.getUrl_host() + "/page/saveanswer/id/" + testpaper_id + "/sid/" + app_data.getSid();
                result = HttpUtil.getData(Question_Activity.this, url, valuepair_list, 2);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }
    }

    class WriteSDFile_DATA_Task extends AsyncTask<Boolean, Integer, String> {
        HashMap<String, String> user;

        @Override
        protected String doInBackground(Boolean... params) {
            user = new HashMap<String, String>();
            for (My_Bodys pop_bodys : my_question_list) {
                for (My_QuestionInfo pop_info : pop_bodys.getQuestion_list()) {
                    if (pop_info.getUser_answer() != null && !"".equals(pop_info.getUser_answer())) {
                        // Only answered questions are written, keyed by tid, in the map format
                        // that Get_XingCe_DATA_Task reads back for resume mode.
                        user.put(pop_info.getTid(), pop_info.getUser_answer());
                    }
                }

            }
            File_Tool file = new File_Tool();
            file.writeFileSdcardFile("isunfinished" + testpaper_id, gson.toJson(user));
            return null;
        }
    }

    // 收藏
    class Put_Head_Collect_Task extends AsyncTask<Object, Integer, String> {
        private String result;


        private String url;
        private boolean iscollect = false;
        private boolean delete = false;

        private int insert = 0;

        private My_QuestionInfo q_info;

        {
            // The record of the current page is captured when the task is created, so a page turn
            // during the request does not redirect the result.
            q_info = my_question_list.get(tid_list.get(num)
                    .getBodys_id()).getQuestion_list()
                    .get(tid_list.get(num).getList_id());
        }

        @Override
        protected String doInBackground(Object... params) {
            // A marker that is not empty and not "0" means the question is collected, so the tap
            // removes it; otherwise the tap adds it.
            if (q_info.getIscollect() != null
                    && !"".equals(q_info.getIscollect())
                    && !"0".equals(q_info.getIscollect())) {
                iscollect = false;
                url = app_data.getUrl_host() + "/user/deletepaper/sid/"
                        + app_data.getSid() + "/id/" + new_question_id;
                result = HTTP_Tool.getData(url);
                try {
                    JSONObject j = new JSONObject(result);
                    delete = j.getBoolean("delete");
                    if(delete){
                        q_info.setIscollect("0");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                iscollect = true;
                url = app_data.getUrl_host() + "/user/insert/sid/"
                        + app_data.getSid() + "/id/" + new_question_id;
                result = HTTP_Tool.getData(url);
                try {
                    JSONObject j = new JSONObject(result);
                    insert = j.getInt("insert");
                    // The server's insert value becomes the marker, so 0 means not collected, the
                    // same rule onPageSelected uses to pick the icon.
                    q_info.setIscollect(insert+"");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            if (iscollect) {
                if (insert != 0) {
                    toast.setText("收藏成功!");
                    toast.show();
                    head_back_question_collect_img
                            .setBackgroundResource(R.drawable.tx_scs);
                } else {
                    toast.setText("收藏失败!");
                    toast.show();
                }
            } else {
                if (delete) {

                    toast.setText("取消收藏!");
                    toast.show();
                    head_back_question_collect_img
                            .setBackgroundResource(R.drawable.tx_sc);
                } else {
                    toast.setText("取消收藏失败!");
                    toast.show();
                }
            }
        }
    }

    /**
     * Maps option letters to numbers: "A,C" gives "1,3" and "J" gives "10". Capital letters in
     * written answers are replaced in the same way.
     */
    public String replace_Answer(String item_answer) {
        return item_answer.replace("A", "1").replace("B", "2")
                .replace("C", "3").replace("D", "4").replace("E", "5")
                .replace("F", "6").replace("G", "7").replace("H", "8")
                .replace("I", "9").replace("J", "10");
    }

    private void setupViewPager() {
        // A fresh adapter rebuilds every page. The loaders set new_question_id and proinfos
        // themselves beforehand, because this listener only runs when the page changes.
        adapter = new XingCePagerAdapter();
        vpContent.setAdapter(adapter);
        vpContent.setOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int i) {
                // The page change keeps num, the footer, the current tid and proinfo, and the
                // collect icon in step with the visible question.
                num = i;
                q_footer_num.setText((i + 1) + "/" + sum);
                new_question_id = tid_list.get(num).getTid();
                proinfos = question.getProinfos().get(new_question_id);

                String iscollect = my_question_list
                        .get(tid_list.get(num).getBodys_id())
                        .getQuestion_list().get(tid_list.get(num).getList_id())
                        .getIscollect();
                if (iscollect != null
                        && !"".equals(iscollect)
                        && !iscollect.equals("0")) {
                    head_back_question_collect_img.setBackgroundResource(R.drawable.tx_scs);
                } else {
                    head_back_question_collect_img.setBackgroundResource(R.drawable.tx_sc);
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
    }

    private XingCe_Question_Proinfo getCurrentProinfos(int position) {
        String tid = tid_list.get(position).getTid();
        // Returns null when the paper has no proinfo for the tid, which getType treats as a blank
        // page.
        XingCe_Question_Proinfo proinfos = question.getProinfos().get(tid);
        return proinfos;
    }

    private class XingCePagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return sum;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = null;
            try {
                // Any exception while building a page is caught, and an empty View takes its
                // place, so one bad question does not stop the pager.
                view = getType(position);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (view == null) {
                view = new View(Question_Activity.this);
            }
            container.addView(view);
            return view;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes through finishActivity so that the save prompt can appear instead of the
        // screen simply closing.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            finishActivity();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}
