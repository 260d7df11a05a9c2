/*
 * Builds a JAXB-mapped description of a workflow, covering its inputs, parameters, prefixes,
 * output folders and the product and tools that created it, and marshals it as a
 * workflow-description element. Callers fill it through the put and add methods, which append to
 * collections created up front. JAXB then reads it back through the annotated getters, and the
 * propOrder lists fix the element order. The prefix, option and default getters return null when
 * their collection is empty, so JAXB leaves out that whole wrapper element. Inputs, parameters,
 * outputs and tools are never null, so their wrappers are written even when empty.
 */
package com.zalvevio.api.clc.base.workflow.export;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder names bean properties taken from the getters, so "prefixes" comes from getPrefixes;
 * this order, not the field order, decides the element order in the XML.
 */
@XmlType(propOrder = {"inputs", "parameters", "prefixes", "outputs", "creationInfo"})
@XmlRootElement(name = "workflow-description")
public class WorkflowDescription {

  // Each list getter returns this live list, so anything a caller adds through it reaches the
  // marshalled XML directly.
  private List<Input> inputs = new ArrayList<>();
  private List<Parameter> parameters = new ArrayList<>();
  private List<String> outputs = new ArrayList<>();
  // A HashSet, so a repeated prefix is kept once, and the order of prefix elements does not follow
  // the order in which they were added.
  private Set<String> prefixes;
  private CreationInfo creationInfo = new CreationInfo();

  public WorkflowDescription() {
    prefixes = new HashSet<>();
  }

  @XmlElementWrapper(name = "inputs")
  @XmlElement(name = "input", required = true)
  public List<Input> getInputs() {
    return inputs;
  }

  // Appends without looking for an existing name, so two calls with the same name write two input
  // elements.
  public void putInput(String name, String type) {
    inputs.add(new Input(name, type));
  }

  @XmlElementWrapper(name = "parameters")
  @XmlElement(name = "parameter", required = false)
  public List<Parameter> getParameters() {
    return parameters;
  }

  // putParameter builds a Parameter with empty option and default lists; addParameter instead
  // takes one the caller has already filled, for example through addOptions or setMinValue.
  public void putParameter(String name, String type, String description) {
    parameters.add(new Parameter(name, type, description));
  }

  public void addParameter(Parameter parameter) {
    parameters.add(parameter);
  }

  @XmlElementWrapper(name = "prefixes")
  @XmlElement(name = "prefix", required = false)
  public Set<String> getPrefixes() {
    // Returning null rather than the empty set makes JAXB drop the prefixes wrapper; once one
    // prefix has been added, the live set is returned instead.
    if (prefixes.isEmpty()) {
      return null;
    }
    return prefixes;
  }

  // Each argument goes into the set; calling with no arguments changes nothing.
  public void putPrefixes(String... pref) {
    Arrays.stream(pref).forEach(p -> prefixes.add(p));
  }

  @XmlElementWrapper(name = "outputs")
  @XmlElement(name = "folder", required = true)
  public List<String> getOutputs() {
    return outputs;
  }

  // Unlike prefixes, outputs is a list, so duplicates and call order are kept: putOutputs("a",
  // "a") writes two folder elements.
  public void putOutputs(String... outputs) {
    Arrays.stream(outputs).forEach(i -> this.outputs.add(i));
  }

  @XmlElement(name = "created-by")
  public CreationInfo getCreationInfo() {
    return creationInfo;
  }

  // Passing null replaces the default CreationInfo, and JAXB then leaves the created-by element
  // out.
  public void setCreationInfo(CreationInfo creationInfo) {
    this.creationInfo = creationInfo;
  }

  @XmlType(propOrder = {"name", "type"})
  public static class Input {

    private String name;
    private String type;

    public Input(String name, String type) {
      this.name = name;
      this.type = type;
    }

    @XmlElement
    public String getName() {
      return name;
    }

    public void setName(String name) {
      this.name = name;
    }

    @XmlElement
    public String getType() {
      return type;
    }

    public void setType(String type) {
      this.type = type;
    }

  }

  // "defaults" is the property named by getDefaults, so the field name defaultValues never appears
  // as an element.
  @XmlType(propOrder = {"name", "type", "description", "minValue", "maxValue", "options", "defaults"})
  public static class Parameter {

    private String name;
    private String type;
    private String description;
    private String minValue;
    private String maxValue;
    private List<String> defaultValues;
    private List<String> options;

    // Options and defaults start as empty lists, so the add methods can append at once and the
    // getters can test isEmpty without a null check.
    public Parameter(String name, String type, String description) {
      this.name = name;
      this.type = type;
      this.description = description;
      this.options = new ArrayList<>();
      this.defaultValues = new ArrayList<>();
    }

    @XmlElement
    public String getDescription() {
      return description;
    }

    public void setDescription(String description) {
      this.description = description;
    }

    @XmlElement
    public String getName() {
      return name;
    }

    public void setName(String name) {
      this.name = name;
    }

    @XmlElement
    public String getType() {
      return type;
    }

    public void setType(String type) {
      this.type = type;
    }

    @XmlElementWrapper(name = "options")
    @XmlElement(name = "option", required = false)
    public List<String> getOptions() {
      // Null for no options drops the options wrapper; adding a single option brings back the
      // whole list.
      if (options.isEmpty()) {
        return null;
      }
      return options;
    }

    public void addOptions(String... toAdd) {
      for (String s : toAdd) {
        options.add(s);
      }
    }

    // The minimum and maximum are kept as strings and written as given; while either is null, its
    // element is left out.
    @XmlElement(required = false)
    public String getMinValue() {
      return minValue;
    }

    public void setMinValue(String minValue) {
      this.minValue = minValue;
    }

    @XmlElement(required = false)
    public String getMaxValue() {
      return maxValue;
    }

    public void setMaxValue(String maxValue) {
      this.maxValue = maxValue;
    }

    @XmlElementWrapper(name = "defaults", required = false)
    @XmlElement(name = "default", required = false)
    public List<String> getDefaults() {
      // Same rule as options: with no defaults, the defaults wrapper is omitted entirely.
      if (defaultValues.isEmpty()) {
        return null;
      }
      return defaultValues;
    }

    public void addDefault(String... s) {
      for (String d : s) {
        defaultValues.add(d);
      }
    }
  }

  // "tool" is the property named by getTool and setTool, backed by the toolsUsed field and written
  // as tool elements inside a tools-used wrapper.
  @XmlType(propOrder = {"productName", "productVersion", "productBuild", "productApiVersion", "tool"})
  public static class CreationInfo {

    private String productName;
    private String productVersion;
    private String productBuild;
    private String productApiVersion;
    // Starts empty so putTool can append. setTool stores the caller's list itself, so a later
    // putTool call adds to that caller's list.
    private List<CreationTool> toolsUsed = new ArrayList<>();

    public CreationInfo(String productName, String productVersion, String productBuild, String productApiVersion) {
      this.productName = productName;
      this.productVersion = productVersion;
      this.productBuild = productBuild;
      this.productApiVersion = productApiVersion;
    }

    // Package-private no-argument constructor used for the default creationInfo field; all four
    // product fields stay null until they are set.
    CreationInfo() {
    }

    @XmlElement(name = "product-name")
    public String getProductName() {
      return productName;
    }

    public void setProductName(String productName) {
      this.productName = productName;
    }

    @XmlElement(name = "product-version")
    public String getProductVersion() {
      return productVersion;
    }

    public void setProductVersion(String productVersion) {
      this.productVersion = productVersion;
    }

    @XmlElement(name = "product-build")
    public String getProductBuild() {
      return productBuild;
    }

    public void setProductBuild(String productBuild) {
      this.productBuild = productBuild;
    }

    @XmlElement(name = "product-api-version")
    public String getProductApiVersion() {
      return productApiVersion;
    }

    public void setProductApiVersion(String productApiVersion) {
      this.productApiVersion = productApiVersion;
    }

    @XmlElementWrapper(name = "tools-used")
    @XmlElement(name = "tool")
    public List<CreationTool> getTool() {
      return toolsUsed;
    }

    public void setTool(List<CreationTool> tools) {
      this.toolsUsed = tools;
    }

    public void putTool(CreationTool... toolZ) {
      for (CreationTool tool : toolZ) {
        this.toolsUsed.add(tool);
      }
    }
  }

  @XmlType(propOrder = {"toolName", "classKey", "version", "plugin"})
  public static class CreationTool {

    private String toolName;
    private String classKey;
    private String version;
    private Plugin plugin;

    public CreationTool(String toolName, String classKey, String version, Plugin plugin) {
      this.toolName = toolName;
      this.classKey = classKey;
      this.version = version;
      this.plugin = plugin;
    }

    // Leaves plugin null, so JAXB writes no plugin element for this tool.
    public CreationTool(String toolName, String classKey, String version) {
      this.toolName = toolName;
      this.classKey = classKey;
      this.version = version;
    }

    @XmlElement(name = "name")
    public String getToolName() {
      return toolName;
    }

    public void setToolName(String toolName) {
      this.toolName = toolName;
    }

    @XmlElement(name = "class-key")
    public String getClassKey() {
      return classKey;
    }

    public void setClassKey(String classKey) {
      this.classKey = classKey;
    }

    @XmlElement(name = "version")
    public String getVersion() {
      return version;
    }

    public void setVersion(String version) {
      this.version = version;
    }

    @XmlElement(name = "plugin")
    public Plugin getPlugin() {
      return plugin;
    }

    public void setPlugin(Plugin plugin) {
      this.plugin = plugin;
    }

  }

  @XmlType(propOrder = {"name", "id", "version"})
  public static class Plugin {

    private String name;
    private String id;
    private String version;

    public Plugin(String name, String id, String version) {
      this.name = name;
      this.id = id;
      this.version = version;
    }

    @XmlElement(name = "name")
    public String getName() {
      return name;
    }

    public void setName(String name) {
      this.name = name;
    }

    @XmlElement(name = "id")
    public String getId() {
      return id;
    }

    public void setId(String id) {
      this.id = id;
    }

    @XmlElement(name = "version")
    public String getVersion() {
      return version;
    }

    public void setVersion(String version) {
      this.version = version;
    }

  }

}
