package coco.runtime;

public interface OptimizableCollection {
  /**
   * This doesn't actually remove the collection but concretizes all necessary points
   * and just removes the reference to the active.
   */
  public void removeCombo();
  
  /**
   * Expected to return one of the DomainConstant container IDs.
   */
  public int getContainerTypeID();

  /**
   * Returns the concrete nodes for the elements described by the predicate.
   */
  public Object[] getConcreteNodes(final Predicate p, int externalID);

  /**
   * switchContainer calls this on both the new and the old active, each time passing the new one.
   */
  public void setActive(OptimizableCollection collection);
  
  public void concretizeCollection();
}
