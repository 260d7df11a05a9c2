/*
 * Holds the immutable options of a multi-select input: the restrictor, a display string, several
 * flags, a navigator usage context, an optional metadata facade and an optional selection advice
 * provider. Instances come only from the nested Builder, reached through begin(). Each builder
 * setter changes one option and returns the builder, and done() copies the current values into a
 * new settings object. Every field is final and has only a getter, so settings cannot change once
 * built.
 */
package com.zalvevio.api.free.gui.components;

import com.zalvevio.api.free.framework.navigation.NavigatorUsageContext;
import com.zalvevio.api.free.framework.navigation.NavigatorUsageContexts;

public class MultiSelectSettings
{
  private final MultiSelectRestrictor restrictor;
  private final String displayString;
  private final boolean loadCurrentObjects;
  private final boolean storeNavigatorUserStates;
  private final boolean canDoBatch;
  private final NavigatorUsageContext navigatorUsageContext;
  private final MetadataInputFacade metadataInputFacade;
  private final boolean canSelectMetadataWhenNotInBatchOrIterate;
  private final SelectionAdviceProvider selectionAdviceProvider;
  
  /**
   * Private, so done() is the only way to construct settings; each argument is stored as given,
   * with no checks or defaults of its own.
   */
  private MultiSelectSettings(final MultiSelectRestrictor restrictor,
                              final String displayString,
                              final boolean loadCurrentObjects,
                              final boolean storeNavigatorUserStates,
                              final boolean canDoBatch,
                              final NavigatorUsageContext usageContext,
                              final MetadataInputFacade metadataInputFacade,
                              final boolean canSelectMetadataWhenNotInBatchOrIterate,
                              final SelectionAdviceProvider selectionAdviceProvider)
  {
    this.restrictor = restrictor;
    this.displayString = displayString;
    this.loadCurrentObjects = loadCurrentObjects;
    this.storeNavigatorUserStates = storeNavigatorUserStates;
    this.canDoBatch = canDoBatch;
    this.navigatorUsageContext = usageContext;
    this.metadataInputFacade = metadataInputFacade;
    this.canSelectMetadataWhenNotInBatchOrIterate = canSelectMetadataWhenNotInBatchOrIterate;
    this.selectionAdviceProvider = selectionAdviceProvider;
  }

  public MultiSelectRestrictor getRestrictor()
  {
    return restrictor;
  }

  public String getDisplayString()
  {
    return displayString;
  }

  public boolean isLoadCurrentObjects()
  {
    return loadCurrentObjects;
  }

  public boolean isStoreNavigatorUserStates()
  {
    return storeNavigatorUserStates;
  }

  public boolean isCanDoBatch()
  {
    return canDoBatch;
  }
  
  /**
   * Returns the usage context for the navigator. Usage
   * contexts can be used to provide special demands for
   * the navigator.
   */
  public NavigatorUsageContext getNavigatorUsageContext()
  {
    return navigatorUsageContext;
  }

  /**
   * Null unless Builder.metadataInputFacade was called, since the builder gives this field no
   * default.
   */
  public MetadataInputFacade getMetadataInputFacade()
  {
    return this.metadataInputFacade;
  }

  public boolean isCanSelectMetadataWhenNotInBatchOrIterate()
  {
    return canSelectMetadataWhenNotInBatchOrIterate;
  }

  /**
   * Null unless set on the builder, which defaults it to null.
   */
  public SelectionAdviceProvider getSelectionAdviceProvider()
  {
    return selectionAdviceProvider;
  }
  
  public static Builder begin(final MultiSelectRestrictor restrictor)
  {
    // The display string is the description the restrictor returns at this moment.
    // MultiSelectClassRestrictor rewrites its description when it rejects an object or a
    // selection, so the settings keep whichever text was current when begin was called.
    return begin(restrictor, restrictor.getRestrictionDescription());
  }
  
  public static Builder begin(final MultiSelectRestrictor restrictor,
                              final String displayString)
  {
    return new Builder(restrictor, displayString);
  }

  public static class Builder
  {

    private final MultiSelectRestrictor restrictor;
    private final String displayString;
    /**
     * Defaults used when a setter is not called: current objects are loaded, navigator user states
     * are not stored, batch is off, and metadata cannot be selected outside batch or iterate.
     */
    private boolean loadCurrentObjects = true;
    private boolean storeNavigatorUserStates = false;
    private boolean canDoBatch = false;
    /**
     * Stays DEFAULT unless replaced; the setter stores whatever it is given without a check.
     */
    private NavigatorUsageContext navigatorUsageContext = NavigatorUsageContexts.DEFAULT;
    private MetadataInputFacade metadataInputFacade;
    private boolean canSelectMetadataWhenNotInBatchOrIterate = false;
    private SelectionAdviceProvider selectionAdviceProvider = null;

    /**
     * The restrictor and display string are fixed when begin is called; no setter changes them
     * later.
     */
    private Builder(final MultiSelectRestrictor restrictor,
                    final String displayString)
    {
      this.restrictor = restrictor;
      this.displayString = displayString;
    }
    /**
     * Each setter returns this builder so calls can be chained; calling the same setter twice
     * keeps the last value.
     */
    public Builder loadCurrentObjects(boolean loadCurrentObjects)
    {
      this.loadCurrentObjects = loadCurrentObjects;
      return this;
    }
    public Builder storeNavigatorUserStates(boolean storeNavigatorUserStates)
    {
      this.storeNavigatorUserStates = storeNavigatorUserStates;
      return this;
    }
    public Builder canDoBatch(boolean canDoBatch)
    {
      this.canDoBatch = canDoBatch;
      return this;
    }
    
    public Builder navigatorUsageContext(final NavigatorUsageContext navigatorUsageContext)
    {
      this.navigatorUsageContext = navigatorUsageContext;
      return this;
    }
    
    public Builder metadataInputFacade(final MetadataInputFacade metadataInputFacade)
    {
      this.metadataInputFacade = metadataInputFacade;
      return this;
    }
    
    public Builder canSelectMetadataWhenNotInBatchOrIterate(final boolean canSelectMetaDataWhenNotInBatchOrIterate)
    {
      this.canSelectMetadataWhenNotInBatchOrIterate = canSelectMetaDataWhenNotInBatchOrIterate;
      return this;
      
    }
    
    public Builder selectionAdviceProvider(final SelectionAdviceProvider selectionAdviceProvider)
    {
      this.selectionAdviceProvider = selectionAdviceProvider;
      return this;
    }
    
    /**
     * Only the restrictor is checked; a null display string, facade or advice provider passes
     * through. The builder is not reset, so calling done again returns another settings object
     * with the same values.
     */
    public MultiSelectSettings done()
    {
      if(restrictor == null)
      {
        throw new IllegalStateException("A restrictor must be set");
      }
      // Arguments must follow the constructor's parameter order. Several booleans sit next to each
      // other, so swapping two of them still compiles and silently exchanges their options.
      return new MultiSelectSettings(restrictor,
                                     displayString,
                                     loadCurrentObjects,
                                     storeNavigatorUserStates,
                                     canDoBatch,
                                     navigatorUsageContext,
                                     metadataInputFacade,
                                     canSelectMetadataWhenNotInBatchOrIterate,
                                     selectionAdviceProvider);
    }
  }
}
