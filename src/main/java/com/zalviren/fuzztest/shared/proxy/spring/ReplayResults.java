package com.zalviren.fuzztest.shared.proxy.spring;

import com.zalviren.fuzztest.shared.proxy.returns.MvcModel;

import java.util.List;

/**
 * What a controller handler answered to a MockMvc request.
 */
public interface ReplayResults {
  int getStatus();

  String getContentType();

  String getContent();

  MvcModel getModel();

  MvcView getView();

  List<Cookie> getCookies();

  String getForwardedUrl();

  String getRedirectedUrl();
}
