/*
 * Captures what a Spring MockMvc request produced as a plain value object whose results can be
 * compared field by field. The static factory ofResultActions takes the MvcResult from
 * ResultActions and copies status, content type, body, model attributes, view, cookies and forward
 * and redirect URLs into a new instance through its setters. Any part the response lacks keeps its
 * default: status -1, an empty body, null, or no cookies. equals and hashCode use every field, so
 * two results match only when all captured parts match.
 */
package com.zalviren.spring.isolation.returns;

import com.zalviren.fuzztest.shared.proxy.LoggerProxy;
import com.zalviren.fuzztest.shared.proxy.ReverseProxy;
import com.zalviren.fuzztest.shared.proxy.spring.Cookie;
import com.zalviren.fuzztest.shared.proxy.spring.MvcView;
import com.zalviren.fuzztest.shared.proxy.spring.ReplayResults;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;

import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.web.servlet.ModelAndView;

/**
  * Implementation of ReplayResults for Spring MVC.
  */
public class ReplayResultsImpl implements ReplayResults {
  private static final LoggerProxy logger = ReverseProxy.createLogger(ReplayResultsImpl.class);

  /**
   * -1 marks a result never filled from a response, such as the default instance returned when the
   * body cannot be decoded.
   */
  private int status = -1;
  @Nullable
  private String contentType;
  private String content = "";
  /**
   * Stays null unless the response had a ModelAndView; in that case both model and view are set.
   */
  private MvcModelImpl model = null;
  private MvcViewImpl view = null;
  private final List<Cookie> cookies = new ArrayList<>();
  private String forwardedUrl = null;
  private String redirectedUrl = null;
  
  public static ReplayResultsImpl ofResultActions(ResultActions resultActions) {
    final MvcResult mvcResult = resultActions.andReturn();
    final MockHttpServletResponse response = mvcResult.getResponse();

    final ReplayResultsImpl result = new ReplayResultsImpl();

    result.setStatus(mvcResult.getResponse().getStatus());
    
    final String contentType = mvcResult.getResponse().getContentType();
    if (contentType != null) {
      result.setContentType(contentType);
    }

    // getContentAsString decodes the body with the response's character encoding and throws if
    // that encoding is unsupported.
    try {
      result.setContent(response.getContentAsString());
    } catch (UnsupportedEncodingException e) {
      // The partly filled result is dropped, so the caller gets status -1, a null content type and
      // no cookies.
      logger.trace("replayArrangeAndActSectionAndDecodeResults: Failed to obtain response content as string.", e);
      // Return the empty result
      return new ReplayResultsImpl();
    }

    final ModelAndView modelAndView = mvcResult.getModelAndView();
    // With a ModelAndView, a model is set even when its map is empty.
    if (modelAndView != null) {
      result.setModel(new MvcModelImpl());
      // For a form object "user", the key "user" is kept and the key
      // "org.springframework.validation.BindingResult.user" is skipped.
      for (final Map.Entry<String, Object> entry :
        modelAndView.getModelMap().entrySet()) {
        // BindingResult entries are left out of the recorded model.
        if (!entry.getKey().startsWith("org.springframework.validation.BindingResult.")) {
          result.getModel().addAttributes(entry.getKey(), entry.getValue());
        }
      }
      // A reference ModelAndView holds only a view name, so that String is stored. Otherwise the
      // View object itself is stored, which may be null.
      final Object view = modelAndView.isReference() ? modelAndView.getViewName() : modelAndView.getView();
      result.setView(new MvcViewImpl(view));
    }

    // Only name, value, secure, HttpOnly and max-age are copied; domain and path are not kept.
    for (final javax.servlet.http.Cookie cookie : mvcResult.getResponse().getCookies()) {
      result.addCookie(new CookieImpl(cookie.getName(), cookie.getValue(), cookie.getSecure(), cookie.isHttpOnly(), cookie.getMaxAge()));
    }

    final String forwardedUrl = mvcResult.getResponse().getForwardedUrl();
    // An empty URL is treated like null, so the field stays null instead of holding "".
    if (forwardedUrl != null && !forwardedUrl.isEmpty()) {
      result.setForwardedUrl(forwardedUrl);
    }

    final String redirectedUrl = mvcResult.getResponse().getRedirectedUrl();
    if (redirectedUrl != null && !redirectedUrl.isEmpty()) {
      result.setRedirectedUrl(redirectedUrl);
    }

    return result;
  }

  @Override
  public int getStatus() {
    return status;
  }

  public void setStatus(int status) {
    this.status = status;
  }

  @Override
  public String getContentType() {
    return contentType;
  }

  public void setContentType(@Nullable String contentType) {
    this.contentType = contentType;
  }

  @Override
  public String getContent() {
    return content;
  }

  public void setContent(String content) {
    this.content = content;
  }

  @Override
  public MvcModelImpl getModel() {
    return model;
  }

  public void setModel(MvcModelImpl model) {
    this.model = model;
  }

  @Override
  public MvcView getView() {
    return view;
  }

  public void setView(MvcViewImpl view) {
    this.view = view;
  }

  @Override
  public List<Cookie> getCookies() {
    // Returns the internal list itself, so changes made by callers alter this result and its
    // equality.
    return cookies;
  }

  public void addCookie(final CookieImpl cookie) {
    this.cookies.add(cookie);
  }

  @Override
  public String getForwardedUrl() {
    return forwardedUrl;
  }

  public void setForwardedUrl(String forwardedUrl) {
    this.forwardedUrl = forwardedUrl;
  }

  @Override
  public String getRedirectedUrl() {
    return redirectedUrl;
  }

  public void setRedirectedUrl(String redirectedUrl) {
    this.redirectedUrl = redirectedUrl;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    final ReplayResultsImpl that = (ReplayResultsImpl) o;
    // The cookie list is never null and is compared element by element in order.
    return (
      this.status == that.status
        && Objects.equals(this.contentType, that.contentType)
        && Objects.equals(this.content, that.content)
        && Objects.equals(this.model, that.model)
        && Objects.equals(this.view, that.view)
        && this.cookies.equals(that.cookies)
        && Objects.equals(this.forwardedUrl, that.forwardedUrl)
        && Objects.equals(this.redirectedUrl, that.redirectedUrl)
    );
  }

  @Override
  public int hashCode() {
    // Hashes exactly the fields equals compares, so equal results get equal hashes.
    return Objects.hash(status, contentType, content, model, view, cookies, forwardedUrl, redirectedUrl);
  }
}
