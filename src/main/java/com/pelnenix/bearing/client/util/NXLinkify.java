/*
 * Turns an HTML description into styled text in which each anchor is replaced by marked display
 * text carrying a link object. buildLinks classifies the anchors Jsoup finds as valid or invalid.
 * getSpannable swaps each anchor's markup for its display text, renders the HTML and sets each
 * link as a span over its text. setDescription joins the two with a click listener.
 * MailtoLinkParts separately splits a mailto URL into recipients, subject and body.
 */
package com.pelnenix.bearing.client.util;

import android.content.Context;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.webkit.URLUtil;
import android.widget.TextView;

import com.pelnenix.bearing.analytics.AnalyticsEngine;
import com.pelnenix.bearing.client.eventguide.dialog.SimpleAlertDialogBuilder;
import com.pelnenix.bearing.client.navigator.NavigationType;
import com.pelnenix.bearing.client.navigator.Navigator;
import com.pelnenix.bearing.client.view.ListTagHandler;
import com.pelnenix.util.StringUtility;
import com.pelnenix.util.analytics.TrackedParameterContext;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class NXLinkify {
  private static final String TAG = NXLinkify.class.getSimpleName();

  /**
   * An NX URL is valid only when allowNxUrls is set, any other URL is valid when the navigator
   * supports it, and everything else becomes an InvalidLink. Links are listed in the order Jsoup
   * selects them, and getSpannable depends on that order.
   */
  protected static List<NXLink> buildLinks(String description, NXLink.OnClickListener clickListener, boolean allowNxUrls) {
    List<NXLink> linkList = new ArrayList<NXLink>();

    Document document = Jsoup.parse(description);

    Elements anchors = document.select("a");

    for (Element anchor : anchors) {
      String orgText = anchor.outerHtml();
      String url = anchor.attr("href");
      // wrap the link text in zero-width spaces so it can be located again after html parsing
      String text = "\u200b" + anchor.text() + "\u200b";
      if (NavigationType.isNXUrl(url)) {
        if (allowNxUrls) {
          linkList.add(new NXLink(orgText, url, text, clickListener));
        } else {
          linkList.add(new InvalidLink(orgText, url, text, clickListener));
        }
      } else if (Navigator.isSupportedURL(url)) {
        linkList.add(new NXLink(orgText, url, text, clickListener));
      } else {
        linkList.add(new InvalidLink(orgText, url, text, clickListener));
      }
    }

    return linkList;
  }

  /**
   * Each display text is searched for only after the end of the previous match. Two links with the
   * same text therefore attach to successive occurrences, and a link whose text is not found is
   * skipped without moving the search point.
   */
  static Spannable getSpannable(List<NXLink> linkList, String description) {
    String input = description;
    //replace the href link with the appropriate text
    for( NXLink link : linkList ){
      input = input.replace( link.getOriginalText(), link.getDisplayText() );
    }

    //after it's all linked together, parse the html so html entities show up right
    Spanned fromHtml = Html.fromHtml(input,null,new ListTagHandler());

    Spannable spannableString;
    if( fromHtml != null){ 
      spannableString = SpannableString.valueOf(fromHtml);
      // Searching the rendered plain text keeps the offsets aligned with the spannable, because
      // rendering removes tags and decodes entities.
      input = fromHtml.toString();
    } else {
      spannableString = new SpannableString(input);
    }
    //link the text to the links!
    int lastStart = 0;    
    String remainder = input;
    for( NXLink link : linkList ){
      String displayText = link.getDisplayText();
      // Because of the zero-width spaces, plain words that match a link's text are not taken for
      // it. A 3-letter link text becomes 5 characters; if it is found at offset 5 with lastStart
      // 0, the span covers 5 to 10 and the next search starts at 10.
      int displayTextLocation = remainder.indexOf(displayText);
      if (displayTextLocation>-1 && displayText != null){
        lastStart = lastStart + displayTextLocation;
        spannableString.setSpan(link, lastStart, lastStart + displayText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        lastStart = lastStart + displayText.length();
        remainder = input.substring(lastStart);
      }
    }

    return spannableString;
  }

  public static void setDescription(String description, TextView textView, Context context) {
	  setDescription(description, textView, context, true);
  }
  
  /**
   * The two-argument overload passes true. Clicking an invalid link shows the invalid-URL dialog.
   * A valid http or https link is logged as an external page view before the navigator opens it,
   * and other valid links open without logging.
   */
  public static void setDescription(String description, TextView textView, Context context, boolean treatNxUrlAsValid) {
    NXLink.OnClickListener clickListener = new NXLink.OnClickListener() {
      @Override
      public void onClick(NXLink link) {
        if (link instanceof InvalidLink) {
          SimpleAlertDialogBuilder.showInvalidURLDialog(context);
        } else {
          String urlString = link.getUrl();
          if (URLUtil.isHttpUrl(urlString) || URLUtil.isHttpsUrl(urlString)) {
            AnalyticsEngine.logExternalWebPageMetrics(TrackedParameterContext.ACTION_CONTEXT_DETAIL, urlString);
          }
          Navigator.getInstance().openUrl(link.getUrl(), context);
        }
      }
    };
    List<NXLink> linkList = buildLinks(description, clickListener, treatNxUrlAsValid);
    textView.setText(getSpannable(linkList, description));
  }
  
  public static MailtoLinkParts parse(String url) {
	  return new MailtoLinkParts(url);
  }
  
  public static class MailtoLinkParts {
	  
	  private String to;
	  private String cc;
	  private String bcc;
	  private String subject;
	  private String body;
	  
	  private String MAILTO = "mailto:";
	  private String QUESTION_MARK = "?";
	  private String AMPERSAND = "&";
	  private String ENCODED_AMPERSAND = "&amp;";
	  private String EQUAL = "=";
	  
	  private String CC = "cc";
	  private String BCC = "bcc";
	  private String SUBJECT = "subject";
	  private String BODY = "body";
	  
	  public MailtoLinkParts(String urlString) {
		  this.split(urlString);
	  }
	  
	  private void split(String urlString) {
		  
		  if(urlString.contains(MAILTO)) {
			  int toStartIndex = urlString.indexOf(MAILTO) + MAILTO.length();
			  int toEndIndex = urlString.length();
			  if(urlString.indexOf(QUESTION_MARK, toStartIndex) >= 0) {
				  toEndIndex = urlString.indexOf(QUESTION_MARK, toStartIndex);
				  int variableSubStringStart = toEndIndex + 1;
				  int variableSubStringEnd = urlString.length();
				  String variableSplitDelimiter = AMPERSAND;
				  // If "&amp;" appears anywhere in the query it becomes the only delimiter.
				  if(urlString.indexOf(ENCODED_AMPERSAND, variableSubStringStart) >= 0) {
					  variableSplitDelimiter = ENCODED_AMPERSAND;
				  }
				  String[] variables = urlString.substring(variableSubStringStart, variableSubStringEnd).split(variableSplitDelimiter);
				  for(String variable : variables) {
					  String[] variableParts = variable.split(EQUAL);
					  // A pair is kept only when splitting on "=" yields exactly two non-empty
					  // parts, so "body=a=b" and "cc=" are dropped. Names are lowercased, values
					  // stay undecoded, unknown names are ignored and a repeated name keeps its
					  // last value.
					  if(variableParts.length == 2 && !StringUtility.isNullOrEmpty(variableParts[0]) && !StringUtility.isNullOrEmpty(variableParts[1])) {
						  String name = variableParts[0].toLowerCase();
						  String value = variableParts[1];
						  if(name.equals(CC)) {
							  this.setCc(value);
						  } else if (name.equals(BCC)) {
							  this.setBcc(value);
						  } else if (name.equals(SUBJECT)) {
							  this.setSubject(value);
						  } else if (name.equals(BODY)) {
							  this.setBody(value);
						  }
					  }
				  }
			  }
			  String toAddresses = urlString.substring(toStartIndex, toEndIndex);
			  this.setTo(toAddresses);
		  }
	  }

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public String getCc() {
		return cc;
	}

	public void setCc(String cc) {
		this.cc = cc;
	}

	public String getBcc() {
		return bcc;
	}

	public void setBcc(String bcc) {
		this.bcc = bcc;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}
	  
  }
}
