/*
 * Describes an exported workflow for JAXB as the workflow-description root element: its inputs,
 * parameters, prefixes, output folders and the product and tools that created it, plus a version
 * attribute. The nested Input, Parameter, CreationInfo, CreationTool and Plugin types are plain
 * beans; their getters carry the element names, and propOrder fixes the element order in the XML.
 * Collections start empty in the constructors and are filled through the put and add methods,
 * which append to the same live lists the getters return.
 */
package com.zalvevio.api.clc.base.workflow.export;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType(propOrder = { "inputs", "parameters", "prefixes", "outputs", "creationInfo" })
@XmlRootElement(name = "workflow-description")
public class WorkflowDescription {

	private List<Input> inputs;
	private List<Parameter> parameters;
	private List<String> outputs;
	private Set<String> prefixes;
	private CreationInfo creationInfo;
	// New descriptions start at 2 unless setVersion changes it.
	private int version = 2;
	

	// Each collection starts empty and creationInfo holds a blank CreationInfo, so a freshly built
	// description has no null parts.
	public WorkflowDescription() {
		inputs = new ArrayList<Input>();
		parameters = new ArrayList<Parameter>();
		outputs = new ArrayList<String>();
		creationInfo = new CreationInfo();
		prefixes = new HashSet<String>();
	}

	// Written as an inputs element holding one input element per entry; the list returned is the
	// live one, so changes to it appear in the XML.
	@XmlElementWrapper(name = "inputs")
	@XmlElement(name = "input", required = true)
	public List<Input> getInputs() {
		return inputs;
	}

	public void putInput(String name, String type) {
		this.inputs.add(new Input(name, type));
	}

	public void putInput(Input input) {
		this.inputs.add(input);
	}

	@XmlElementWrapper(name = "parameters")
	@XmlElement(name = "parameter", required = false)
	public List<Parameter> getParameters() {
		return parameters;
	}

	public void putParameter(String name, String type, String description) {
		this.parameters.add(new Parameter(name, type, description));
	}

	public void addParameter(Parameter parameter) {
		this.parameters.add(parameter);
	}

	@XmlElementWrapper(name = "prefixes")
	@XmlElement(name = "prefix", required = false)
	public Set<String> getPrefixes() {
		return prefixes;
	}

	// Stored in a HashSet, so a prefix passed twice is kept once, and the XML order follows the
	// set rather than the call order.
	public void putPrefixes(String... prefix) {
		Arrays.stream(prefix).forEach(x -> prefixes.add(x));
	}

	@XmlElementWrapper(name = "outputs")
	@XmlElement(name = "folder", required = true)
	public List<String> getOutputs() {
		return outputs;
	}

	// Each value becomes a folder element inside outputs; duplicates are kept, in call order.
	public void putOutputs(String... outputs) {
		Arrays.stream(outputs).forEach(x -> this.outputs.add(x));
	}

	@XmlElement(name = "created-by")
	public CreationInfo getCreationInfo() {
		return creationInfo;
	}

	public void setCreationInfo(CreationInfo creationInfo) {
		this.creationInfo = creationInfo;
	}

	@XmlAttribute
	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	// One workflow input: a name, a type and an optional list of values, written in that order.
	@XmlType(propOrder = { "name", "type", "values" })
	public static class Input {
		private String name;
		private String type;
		private List<String> values;

		// A no-argument constructor lets JAXB create instances when reading XML; name and type
		// start empty.
		public Input() {
			this("", "");
		}

		public Input(String name, String type) {
			this.name = name;
			this.type = type;
			this.values = new ArrayList<String>();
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

		@XmlElementWrapper(name = "values")
		@XmlElement(name = "value", required = false)
		public List<String> getValues() {
			return values;
		}

		public void addValues(String... option) {
			for (String o : option)
				values.add(o);
		}
	}

	// One workflow parameter. minValue, maxValue and mandatory stay null until set and, being
	// optional, are left out of the XML while null; the defaults property exposes the
	// defaultValues list.
	@XmlType(propOrder = { "name", "type", "description", "minValue", "maxValue", "mandatory", "options", "defaults" })
	public static class Parameter {
		private String name;
		private String type;
		private String description;
		private String minValue;
		private String maxValue;
		private Boolean mandatory;
		private List<String> defaultValues;
		private List<String> options;


		public Parameter() {
			this("", "", "");
		}

		public Parameter(String name, String type, String description) {
			this.name = name;
			this.type = type;
			this.description = description;
			this.options = new ArrayList<String>();
			this.defaultValues = new ArrayList<String>();
		}

		@XmlElement
		public String getDescription() {
			return description;
		}

		public void setDescription(String description) {
			this.description = description;
		}

		// Boxed so that an unset value is null rather than false; the setter takes a primitive, so
		// once set the value cannot go back to null.
		@XmlElement(required = false)
		public Boolean getMandatory() {
			return mandatory;
		}

		public void setMandatory(boolean mandatory) {
			this.mandatory = mandatory;
		}

		@XmlElement
		public String getName() {
			return this.name;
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
			return options;
		}

		public void addOptions(String... option) {
			for (String o : option)
				options.add(o);
		}
		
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
			return defaultValues;
		}

		public void addDefault(String... defaults) {
			for (String o : defaults)
				defaultValues.add(o);
		}
	}

	// The product that created the export and the tools it used; the tool property exposes the
	// toolsUsed list, written as tool elements inside tools-used.
	@XmlType(propOrder = { "productName", "productVersion", "productBuild", "productApiVersion", "tool" })
	public static class CreationInfo {

		private String productName;
		private String productVersion;
		private String productBuild;
		private String productApiVersion;
		private List<CreationTool> toolsUsed;

		public CreationInfo() {
			this("", "", "", "");
		}

		public CreationInfo(String productName, String productVersion, String productBuild, String productApiVersion) {
			this.productName = productName;
			this.productVersion = productVersion;
			this.productBuild = productBuild;
			this.productApiVersion = productApiVersion;
			this.toolsUsed = new ArrayList<CreationTool>();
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

		// Replaces the list itself, so later putTool calls append to the caller's list.
		public void setTool(List<CreationTool> tool) {
			this.toolsUsed = tool;
		}

		public void putTool(CreationTool... tools) {
			for (CreationTool t : tools)
				this.toolsUsed.add(t);
		}
	}

	// One tool used in building the workflow; plugin is optional and left out of the XML while
	// null.
	@XmlType(propOrder = { "toolName", "classKey", "version", "plugin" })
	public static class CreationTool {

		private String toolName;
		private String classKey;
		private String version;
		private Plugin plugin;

		public CreationTool() {
			this("", "", "", null);
		}

		public CreationTool(String toolName, String classKey, String version, Plugin plugin) {
			this.toolName = toolName;
			this.classKey = classKey;
			this.version = version;
			this.plugin = plugin;
		}
		
		// Leaves plugin null, the same as the four-argument constructor given null.
		public CreationTool(String toolName, String classKey, String version){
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

		@XmlElement(name = "plugin", required = false)
		public Plugin getPlugin() {
			return plugin;
		}

		public void setPlugin(Plugin plugin) {
			this.plugin = plugin;
		}
	}

	// Identifies a plugin by name, id and version, each written as its own element.
	@XmlType(propOrder = { "name", "id", "version" })
	public static class Plugin {
		private String name;
		private String id;
		private String version;

		public Plugin() {
			this("", "", "");
		}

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
		
		@Override
		public String toString(){
			return "Plugin [name=" + this.name + ", id=" + this.id + ", version=" + this.version + "]";
		}
	}
}
