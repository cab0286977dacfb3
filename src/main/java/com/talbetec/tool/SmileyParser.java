/*
 * Turns chat text into styled text where each known smiley code is drawn as an image. init builds
 * one shared instance from a context: it loads the code strings from a string-array resource,
 * pairs each code with the drawable at the same index of DEFAULT_SMILEY_RES_IDS, and compiles one
 * alternation regex over all the codes. addSmileySpans then scans text with that regex and lays an
 * ImageSpan over each match, looking up the image in the map. All state is static, so init must
 * run before getInstance or either span method is used, and a later init replaces the context,
 * codes, map and pattern for every caller.
 */
package com.talbetec.tool;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Log;

import com.talbetec.R;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The instance carries no fields of its own; it only gates access to the static tables that the
 * private constructor fills.
 */
public class SmileyParser {
	/**
	 * Drawable IDs, 107 entries, in the same order as the default_smiley_name string array: entry
	 * i is the image for code i, so adding or reordering a smiley means changing both lists
	 * together.
	 */
	public static final int [] DEFAULT_SMILEY_RES_IDS = {
	    Smileys.getSmileyResource(Smileys.EMO0),//微笑 
	    Smileys.getSmileyResource(Smileys.EMO1),//撇嘴
	    Smileys.getSmileyResource(Smileys.EMO2),//色
	    Smileys.getSmileyResource(Smileys.EMO3),//发呆
	    Smileys.getSmileyResource(Smileys.EMO4),//得意
	    Smileys.getSmileyResource(Smileys.EMO5),//流泪       
	    Smileys.getSmileyResource(Smileys.EMO6),//害羞
	    Smileys.getSmileyResource(Smileys.EMO7),//闭嘴
	    Smileys.getSmileyResource(Smileys.EMO8),//睡
	    Smileys.getSmileyResource(Smileys.EMO9),//大哭 
	    Smileys.getSmileyResource(Smileys.EMO10),//尴尬 
	    Smileys.getSmileyResource(Smileys.EMO11),//发怒
	    Smileys.getSmileyResource(Smileys.EMO12),//调皮 
	    Smileys.getSmileyResource(Smileys.EMO13),//呲牙 
	    Smileys.getSmileyResource(Smileys.EMO14),//惊讶 
	    Smileys.getSmileyResource(Smileys.EMO15),//难过 
	    Smileys.getSmileyResource(Smileys.EMO16),//酷
	    Smileys.getSmileyResource(Smileys.EMO17),//冷汗　 
	    Smileys.getSmileyResource(Smileys.EMO18),//抓狂 
	    Smileys.getSmileyResource(Smileys.EMO19),//吐　 
	    Smileys.getSmileyResource(Smileys.EMO20),//偷笑　 
	    Smileys.getSmileyResource(Smileys.EMO21),//可爱 
	    Smileys.getSmileyResource(Smileys.EMO22),//白眼 
	    Smileys.getSmileyResource(Smileys.EMO23),//傲慢 
	    Smileys.getSmileyResource(Smileys.EMO24),//饥饿
	    Smileys.getSmileyResource(Smileys.EMO25),//困　 
	    Smileys.getSmileyResource(Smileys.EMO26),//惊恐 
	    Smileys.getSmileyResource(Smileys.EMO27),//流汗
	    Smileys.getSmileyResource(Smileys.EMO28),//憨笑
	    Smileys.getSmileyResource(Smileys.EMO29),//悠闲　
	    Smileys.getSmileyResource(Smileys.EMO30),//奋斗 
	    Smileys.getSmileyResource(Smileys.EMO31),//咒骂
	    Smileys.getSmileyResource(Smileys.EMO32),//疑问 
	    Smileys.getSmileyResource(Smileys.EMO33),//嘘  
	    Smileys.getSmileyResource(Smileys.EMO34),//晕 
	    Smileys.getSmileyResource(Smileys.EMO35),//疯了 
	    Smileys.getSmileyResource(Smileys.EMO36),//衰           
	    Smileys.getSmileyResource(Smileys.EMO37),//骷髅           
	    Smileys.getSmileyResource(Smileys.EMO38),//敲打
	    Smileys.getSmileyResource(Smileys.EMO39),//再见
	    Smileys.getSmileyResource(Smileys.EMO40),//擦汗
	    Smileys.getSmileyResource(Smileys.EMO41),//抠鼻 
	    Smileys.getSmileyResource(Smileys.EMO42),//鼓掌 
	    Smileys.getSmileyResource(Smileys.EMO43),//糗大了
	    Smileys.getSmileyResource(Smileys.EMO44),//坏笑
	    Smileys.getSmileyResource(Smileys.EMO45),//左哼哼 
	    Smileys.getSmileyResource(Smileys.EMO46),//右哼哼 
	    Smileys.getSmileyResource(Smileys.EMO47),//哈欠 
	    Smileys.getSmileyResource(Smileys.EMO48),//鄙视           
	    Smileys.getSmileyResource(Smileys.EMO49),//委屈 
	    Smileys.getSmileyResource(Smileys.EMO50),//快哭了 
	    Smileys.getSmileyResource(Smileys.EMO51),//阴险
	    Smileys.getSmileyResource(Smileys.EMO52),//亲亲 
	    Smileys.getSmileyResource(Smileys.EMO53),//吓　 
	    Smileys.getSmileyResource(Smileys.EMO54),//可怜 
	    Smileys.getSmileyResource(Smileys.EMO55),//菜刀　 
	    Smileys.getSmileyResource(Smileys.EMO56),//西瓜 
	    Smileys.getSmileyResource(Smileys.EMO57),//啤酒 
	    Smileys.getSmileyResource(Smileys.EMO58),//篮球         
	    Smileys.getSmileyResource(Smileys.EMO59),//乒乓　 
	    Smileys.getSmileyResource(Smileys.EMO60),//咖啡 
	    Smileys.getSmileyResource(Smileys.EMO61),//饭  
	    Smileys.getSmileyResource(Smileys.EMO62),//猪头
	    Smileys.getSmileyResource(Smileys.EMO63),//玫瑰 
	    Smileys.getSmileyResource(Smileys.EMO64),//凋谢
	    Smileys.getSmileyResource(Smileys.EMO65),//示爱
	    Smileys.getSmileyResource(Smileys.EMO66),//爱心 
	    Smileys.getSmileyResource(Smileys.EMO67),//心碎  
	    Smileys.getSmileyResource(Smileys.EMO68),//蛋糕
	    Smileys.getSmileyResource(Smileys.EMO69),//闪电  
	    Smileys.getSmileyResource(Smileys.EMO70),//炸弹
	    Smileys.getSmileyResource(Smileys.EMO71),//刀   
	    Smileys.getSmileyResource(Smileys.EMO72),//足球
	    Smileys.getSmileyResource(Smileys.EMO73),//瓢虫
	    Smileys.getSmileyResource(Smileys.EMO74),//便便
	    Smileys.getSmileyResource(Smileys.EMO75),//月亮  
	    Smileys.getSmileyResource(Smileys.EMO76),//太阳
	    Smileys.getSmileyResource(Smileys.EMO77),//礼物
	    Smileys.getSmileyResource(Smileys.EMO78),//拥抱
	    Smileys.getSmileyResource(Smileys.EMO79),//强字   
	    Smileys.getSmileyResource(Smileys.EMO80),//弱字         
	    Smileys.getSmileyResource(Smileys.EMO81),//握手 
	    Smileys.getSmileyResource(Smileys.EMO82),//胜利  
	    Smileys.getSmileyResource(Smileys.EMO83),//抱拳  
	    Smileys.getSmileyResource(Smileys.EMO84),//勾引   
	    Smileys.getSmileyResource(Smileys.EMO85),//拳头  
	    Smileys.getSmileyResource(Smileys.EMO86),//握手
	    Smileys.getSmileyResource(Smileys.EMO87),//差劲
	    Smileys.getSmileyResource(Smileys.EMO88),//爱你
	    Smileys.getSmileyResource(Smileys.EMO89),//NO
	    Smileys.getSmileyResource(Smileys.EMO90),//OK 
	    Smileys.getSmileyResource(Smileys.EMO91),//怄火  
	    Smileys.getSmileyResource(Smileys.EMO92),//转圈 
	    Smileys.getSmileyResource(Smileys.EMO93),//磕头
	    Smileys.getSmileyResource(Smileys.EMO94),//回头
	    Smileys.getSmileyResource(Smileys.EMO95),//跳绳
	    Smileys.getSmileyResource(Smileys.EMO96),//挥手
	    Smileys.getSmileyResource(Smileys.EMO97),//激动　 
	    Smileys.getSmileyResource(Smileys.EMO98),//街舞  
	    Smileys.getSmileyResource(Smileys.EMO99),//胜利
	    Smileys.getSmileyResource(Smileys.EMO100),//惊！ 
	    Smileys.getSmileyResource(Smileys.EMO101),//灬啊灬 
	    Smileys.getSmileyResource(Smileys.EMO102),//搞定
	    Smileys.getSmileyResource(Smileys.EMO103),//焦虑
	    Smileys.getSmileyResource(Smileys.EMO104),//啊?
	    Smileys.getSmileyResource(Smileys.EMO105),//无奈
	    Smileys.getSmileyResource(Smileys.EMO106)//流口水
	};
	 /**
	  * Context used to load each ImageSpan's drawable; set by the constructor and kept for all
	  * later span calls.
	  */
	 private static Context context;
	  /**
	   * Null until init runs; getInstance hands back whatever is stored here.
	   */
	  private static SmileyParser instance;
	  /**
	   * Smiley codes as read from the resource array, replaced on each init.
	   */
	  public static String[] smileyTexts;
	  /**
	   * Code to drawable ID; if a code appears twice, the later index wins because put overwrites.
	   */
	  private static HashMap<String, Integer> smileyMap;
	  /**
	   * Alternation of every quoted code, so each match it yields is a key of smileyMap.
	   */
	  private static Pattern pattern;
	 
	  public static SmileyParser getInstance() {
		  return instance;
	  }
	  
	  /**
	   * Each call builds a new instance and reloads every static table from this context's
	   * resources.
	   */
	  public static void init(Context context) {
		  instance = new SmileyParser(context);
	  }
	  
	  /**
	   * smileyTexts must be loaded first, since both the map and the pattern are built from it.
	   */
	  private SmileyParser(Context context) {
		  SmileyParser.context = context;
		  smileyTexts = context.getResources().getStringArray(R.array.default_smiley_name);
		  smileyMap = buildSmileyToRes();
		  pattern = buildPattern();
	  }
	  
	  private HashMap<String, Integer> buildSmileyToRes() {
		  // With unequal lengths, index i would pair codes with the wrong images or run past the
		  // end of one array, so construction fails instead.
		  if (DEFAULT_SMILEY_RES_IDS.length != smileyTexts.length) {
			  throw new IllegalStateException("Smiley resource ID/text mismatch");
		  }
		  HashMap<String, Integer> smileyToRes = new HashMap<String, Integer>(smileyTexts.length);
		  for (int i = 0; i < smileyTexts.length; i++) {
			  smileyToRes.put(smileyTexts[i], Integer.valueOf(DEFAULT_SMILEY_RES_IDS[i]));
		    }
		  return smileyToRes;
	  }
  
	  /**
	   * Builds "(q0|q1|...|qn)", where each q is a code wrapped by Pattern.quote so that
	   * characters such as ':', ')' or '?' match literally. For the codes "/a" and "/b", the loop
	   * yields "(\Q/a\E|\Q/b\E|", and the replace turns the trailing '|' into ')'.
	   */
	  private Pattern buildPattern() {
		  StringBuilder patternString = new StringBuilder(3 * smileyTexts.length);
		  patternString.append('(');
		  for (String str: smileyTexts) {
			  patternString.append(Pattern.quote(str));
			  patternString.append('|');
		  }
		  // Relies on the loop having run at least once, so that the last character is a '|'.
		  patternString.replace(patternString.length() - 1, patternString.length(), ")");
		  return Pattern.compile(patternString.toString());
	  }
  
	  /**
	   * Copies text into a SpannableStringBuilder, leaving the input untouched, and covers each
	   * match with an ImageSpan over exactly the code's characters. The characters stay in the
	   * text and the image is drawn in their place. Regex alternation takes the first listed code
	   * that matches at a position, not the longest, so when one code is a prefix of another, the
	   * one earlier in the resource array wins.
	   */
	  public CharSequence addSmileySpans(CharSequence text) {
		  Log.v("TAG", "text="+text);
		  SpannableStringBuilder builder = new SpannableStringBuilder(text);
		  Matcher matcher = pattern.matcher(text);
		  while (matcher.find()) {
			  Log.v("TAG", "find text="+matcher.group());
			  // The lookup cannot miss, because the pattern only matches strings that are keys of
			  // smileyMap.
			  int resId = smileyMap.get(matcher.group()).intValue();
			  // EXCLUSIVE_EXCLUSIVE keeps text typed later at either edge of the code out of the
			  // image span.
			  builder.setSpan(new ImageSpan(context, resId), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		  }
		  return builder;
	  }
	  
	  /**
	   * Same span pass as addSmileySpans, without the verbose logging of the input and of each
	   * match.
	   */
	  public CharSequence addSmileySpansx(CharSequence text) {
		  SpannableStringBuilder builder = new SpannableStringBuilder(text);
		  Matcher matcher = pattern.matcher(text);
		  while (matcher.find()) {
			  int resId = smileyMap.get(matcher.group()).intValue();
			  builder.setSpan(new ImageSpan(context, resId), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		  }
		  return builder;
	  }
    
}
