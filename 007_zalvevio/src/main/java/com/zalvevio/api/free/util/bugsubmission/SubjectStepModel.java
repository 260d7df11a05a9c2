/*
 * Abstract wizard step model for the subject part of a bug report. It holds the reporter's email
 * and its confirmation, the subject and the reproduction steps, plus product, framework, OS,
 * architecture and JVM details gathered at construction. isCommitable gates the step on the email
 * pair. Only the email is persisted, under a key the subclass chooses through userKey. The view is
 * created once through the overridable createView.
 */
package com.zalvevio.api.free.util.bugsubmission;

import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepModel;
import com.zalvevio.api.free.wizard.dynamic.ClcWizardStepView;

import java.util.regex.Pattern;

public abstract class SubjectStepModel extends ClcWizardStepModel {
  
  private String email           = "";
  private String confimredEmail  = "";
  private String subject         = "";
  private String stepsToReproduce = "";
  private String version          = "";
  private String frameworkVersion = "";
  private String productName      = "";
  
  private String osName        = "";
  private String osVersion     = "";
  private String architecture  = "";
  private String jvmVersion    = "";
  private String jvmVendor     = "";
  
  private final Pattern emailPattern = Pattern.compile(".+@.+\\.[a-zA-Z]+");
  
  private SubjectStepView view = null;
  
  /**
   * Fills the version and platform fields from ProgramInfo and Platform; the setters are public,
   * so callers can overwrite these values afterwards.
   */
  public SubjectStepModel(){
    setFrameworkVersion(ProgramInfo.getShortVersionString(ProgramInfo.getFrameworkVersion()));
    setProductName(ProgramInfo.getProductName());
    setVersion(ProgramInfo.getVersionString());
    setArchitecture(Platform.getCurrentArchName());
    setJVMVendor(Platform.getCurrentJvmVendor());
    setJVMVersion(Platform.getCurrentJvmVersion());
    setOSName(Platform.getCurrentOS());
    setOSVersion(Platform.getCurrentOSVersion());
  }
  
  @Override
  public boolean isCommitable() {
    // Leaving both email fields empty is allowed, which makes the address optional.
    if(Null.isEmpty(getEmail()) && Null.isEmpty(getConfirmedEmail())){
      return true;
    } else if(emailPattern.matcher(getEmail()).matches()
        && emailPattern.matcher(getConfirmedEmail()).matches()
        && getEmail().equals(getConfirmedEmail())){
      // Otherwise both entries must fit emailPattern and be equal. One empty and one filled fails,
      // because the empty one cannot match the pattern.
      return true;
    }
    return false;
  }
  
  /**
   * Subclasses supply the State key under which the email is stored.
   */
  protected abstract String userKey();
  
  @Override
  public void loadState(State state){
    super.loadState(state);
    // Only the email is restored; the confirmation keeps its current value, so the two must match
    // again before isCommitable returns true.
    email = state.get(userKey(), String.class, email);
  }
  
  @Override
  public State saveState(){
    State state = super.saveState();
    state.put(userKey(), email);
    return state;
  }

  @Override
  public ClcWizardStepView getView() {
    if(view == null){
      view = createView();
    }
    return view;
  }
  
  /**
   * Hook for subclasses to supply a different view; getView calls it at most once per model.
   */
  protected SubjectStepView createView(){
    return new SubjectStepView(this);
  }
  
  public String getEmail() {
    return email;
  }
  
  public void setEmail(String email) {
    this.email = email;
  }
  
  public String getConfirmedEmail() {
    return confimredEmail;
  }
  
  public void setConfimredEmail(String confimredEmail) {
    this.confimredEmail = confimredEmail;
  }

  public String getSubject() {
    return subject;
  }

  public void setSubject(String subject) {
    this.subject = subject;
  }

  public String getStepsToReproduce() {
    return stepsToReproduce;
  }

  public void setStepsToReproduce(String stepsToReproduce) {
    this.stepsToReproduce = stepsToReproduce;
  }

  public String getVersion() {
    return version;
  }

  public void setVersion(String version) {
    this.version = version;
  }

  public String getFrameworkVersion() {
    return frameworkVersion;
  }

  public void setFrameworkVersion(String frameworkVersion) {
    this.frameworkVersion = frameworkVersion;
  }

  public String getProductName() {
    return productName;
  }

  public void setProductName(String productName) {
    this.productName = productName;
  }

  public String getOSName() {
    return osName;
  }

  public void setOSName(String osHeader) {
    this.osName = osHeader;
  }

  public String getOSVersion() {
    return osVersion;
  }

  public void setOSVersion(String osVersion) {
    this.osVersion = osVersion;
  }

  public String getArchitecture() {
    return architecture;
  }

  public void setArchitecture(String architecture) {
    this.architecture = architecture;
  }

  public String getJVMVersion() {
    return jvmVersion;
  }

  public void setJVMVersion(String jvmVersion) {
    this.jvmVersion = jvmVersion;
  }

  public String getJVMVendor() {
    return jvmVendor;
  }

  public void setJVMVendor(String jvmVendor) {
    this.jvmVendor = jvmVendor;
  }
  
  public void updateModel(){
    // Notifies model listeners after fields are changed through the setters, which fire nothing
    // themselves.
    fireModelChanged();
  }
  
}
