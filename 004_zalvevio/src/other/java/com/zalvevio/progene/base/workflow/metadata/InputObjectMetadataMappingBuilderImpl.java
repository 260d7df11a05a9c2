/*
 * Builds an InputMetadataMapping through a fluent chain of nested builders. beginForInputElement
 * opens an InputElementBuilder for one element name. From it, beginForAllInputObjects or
 * beginForInputObject opens an InputObjectBuilder that collects column/value pairs, and its end()
 * hands a ChannelMapping back to the element builder. endForInputElement adds that element's
 * channels to the outer list, and finish() wraps the list. Channel index -1 means the values apply
 * to every input object of the element, and builders that received no values add nothing.
 */
package com.zalvevio.progene.base.workflow.metadata;

import com.zalvevio.api.clc.base.workflow.metadata.DefaultMetadataColumnAndValue;
import com.zalvevio.api.clc.base.workflow.metadata.InputObjectMetadataMappingBuilder;
import com.zalvevio.api.clc.base.workflow.metadata.InputObjectMetadataMappingException;
import com.zalvevio.api.clc.base.workflow.metadata.MetadataColumnAndValue;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataValue;
import com.zalvevio.api.clc.util.obfuscation.ClcObfuscationExclude;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@ClcObfuscationExclude
public class InputObjectMetadataMappingBuilderImpl implements InputObjectMetadataMappingBuilder {

  /**
   * Filled only by endForInputElement of the inner element builders, which reach it through the
   * enclosing instance.
   */
  private final List<InputMetadataMapping.InputElementMapping> allInputElementValues = new ArrayList<InputMetadataMapping.InputElementMapping>();

  public InputObjectMetadataMappingBuilderImpl() {
  }

  @Override
  public InputElementBuilder beginForInputElement(String elementName) throws InputObjectMetadataMappingException {
    // Only elements already added by endForInputElement are compared, so a name is rejected only
    // if an earlier builder for it was ended with at least one channel.
    for (InputMetadataMapping.InputElementMapping elementMapping : allInputElementValues) {
      if (elementName.equals(elementMapping.getInputElement())) {
        throw new InputObjectMetadataMappingException("Had already setup metadata for " + elementName);
      }
    }
    return new InputElementBuilder(elementName);
  }

  /**
   * Finishes building up the mapping.
   */
  @Override
  public InputMetadataMapping finish() {
    return new InputMetadataMapping(allInputElementValues);
  }

  public class InputElementBuilder implements ForInputElementBuilder {

    private final String elementName;
    private final List<InputMetadataMapping.ChannelMapping> objectValues = new ArrayList<InputMetadataMapping.ChannelMapping>();

    public InputElementBuilder(String elementName) {
      this.elementName = elementName;
    }

    @Override
    public ForInputObjectBuilder beginForAllInputObjects() throws InputObjectMetadataMappingException {
      // -1 is the internal marker for all inputs, which is why beginForInputObject refuses
      // negative indices.
      return beginInputObjectAt(-1);
    }

    @Override
    public ForInputObjectBuilder beginForInputObject(int i) throws InputObjectMetadataMappingException {
      //negative indices are not allowed since -1 is used internally to indicate for all inputs
      if (i < 0) {
        throw new InputObjectMetadataMappingException("The index cannot be negative: " + i);
      }
      return beginInputObjectAt(i);
    }

    /**
     * Accepts any int, unlike beginForInputObject; the serializer calls this directly with parsed
     * indices so that a stored -1 can be replayed.
     */
    public ForInputObjectBuilder beginInputObjectAt(int i){
      // Example: once channel 0 has been ended with values, asking for all inputs fails here; in
      // the reverse order, the loop below rejects channel 0 because a -1 mapping exists. Only
      // channels already ended with at least one value are seen.
      if (-1 == i && objectValues.size() > 0) {
        throw new InputObjectMetadataMappingException("It is not valid to set metadata for the same input element multiple times when setting for all");
      }
      for (InputMetadataMapping.ChannelMapping mapping : objectValues) {
        if (i == mapping.getChannelIndex()) {
          throw new InputObjectMetadataMappingException("Already set input for " + i);
        }
        if (-1 == mapping.getChannelIndex()) {
          throw new InputObjectMetadataMappingException("It is not valid to mix setting for all and for particular inputs");
        }
      }
      return new InputObjectBuilder(i, this);
    }

    /**
     * Called by InputObjectBuilder.end with the finished channel.
     */
    public void addInputObjectValues(InputMetadataMapping.ChannelMapping objectBuilder) {
      objectValues.add(objectBuilder);
    }

    @Override
    public InputObjectMetadataMappingBuilderImpl endForInputElement() {
      // An element with no channels is dropped, so it leaves no trace in the final mapping.
      if (objectValues.size() > 0) {
        InputMetadataMapping.InputElementMapping inputElementMapping = new InputMetadataMapping.InputElementMapping(
            elementName, objectValues);
        allInputElementValues.add(inputElementMapping);
      }
      // Returns the enclosing builder so the chain can begin another element or call finish().
      return InputObjectMetadataMappingBuilderImpl.this;
    }

  }

  private class InputObjectBuilder implements ForInputObjectBuilder {

    private final int index;
    private final InputElementBuilder owner;
    /**
     * Insertion-ordered, so end() emits columns in the order first set; setting a column again
     * replaces its value but keeps its position.
     */
    private final Map<String, MetadataValue> metadataValues = new LinkedHashMap<String, MetadataValue>();

    public InputObjectBuilder(int index, InputElementBuilder owner) {
      this.index = index;
      this.owner = owner;
    }

    @Override
    public ForInputObjectBuilder setMetadataValue(String columnName, MetadataValue metadataValue) {
      metadataValues.put(columnName, metadataValue);
      return this;
    }

    @Override
    public ForInputElementBuilder end() {
      List<MetadataColumnAndValue> values = new ArrayList<MetadataColumnAndValue>(metadataValues.size());
      for (Map.Entry<String, MetadataValue> entry : metadataValues.entrySet()) {
        String key = entry.getKey();
        MetadataValue value = entry.getValue();
        values.add(new DefaultMetadataColumnAndValue(key, value));
      }
      // A channel with no values is not passed to the owner, so its index stays free for a later
      // beginInputObjectAt call.
      if (values.size() > 0){
        InputMetadataMapping.ChannelMapping channelMapping = new InputMetadataMapping.ChannelMapping(index, values);
        owner.addInputObjectValues(channelMapping);
      }
      return owner;
    }

  }

}
