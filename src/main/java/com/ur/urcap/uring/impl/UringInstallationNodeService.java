/*
 * Registers the YouRing installation node with its title and HTML layout resource. Each
 * UringInstallationNodeContribution it creates is given the same UringDaemonService passed to the
 * constructor, along with the node's data model; the URCapAPI argument is not passed on.
 */
package com.ur.urcap.uring.impl;

import com.ur.urcap.api.contribution.InstallationNodeContribution;
import com.ur.urcap.api.contribution.InstallationNodeService;
import com.ur.urcap.api.domain.URCapAPI;
import com.ur.urcap.api.domain.data.DataModel;

import java.io.InputStream;

public class UringInstallationNodeService implements InstallationNodeService {
  private final UringDaemonService uringDaemonService;

 
  public UringInstallationNodeService(UringDaemonService uringDaemonService) {
      this.uringDaemonService = uringDaemonService;
  }

  @Override
  public InstallationNodeContribution createInstallationNode(URCapAPI api, DataModel model) {
    return new UringInstallationNodeContribution(uringDaemonService, model);
  }


  @Override
  public String getTitle() {
    return "YouRing";
  }

  @Override
  public InputStream getHTML() {
    return this.getClass().getResourceAsStream("/com/ur/urcap/uring/impl/installation.html");
  }


}
