package coco.runtime;

import org.vmmagic.pragma.Inline;

/**
 * An abstract node describes, through a predicate, a region of list elements
 * and the container type that holds them.
 */

public final class AbstractNode {
  /** 
   * The elements represented by this abstract node.
   */
  private Predicate predicate;
  /**
   * ID of the container whose data this node's predicate refers to; concretize() asks the combo
   * for that container.
   */
  private int conType;
  
  public AbstractNode(Predicate predicate, int conType) {
    this.predicate = predicate;
    this.conType = conType;
  }
  
  @Inline
  public Predicate getPredicate() {
    return this.predicate;
  }

  @Inline
  public void setPredicate(Predicate predicate) {
    this.predicate = predicate;
  }
  
  @Inline
  public int getConType() {
    return this.conType;
  }
  
  @Inline
  public void setConType (int id) {
    this.conType = id;  
  }
  
  @Inline
  public Object[] concretize(ContainerCombo combo, int toConType) {
    OptimizableCollection collection = combo.getRuntimeCollection(conType);
    Predicate copy = (Predicate) this.predicate.clone();
    
    return collection.getConcreteNodes(copy, toConType);
  }
  
  /**
   * Splits this node's contiguous range around the single value in pre, giving nodes in element
   * order that all keep this node's conType. For a range 3..7, value 5 gives [3..4], [5], [6..7],
   * value 3 gives [3], [4..7], and value 7 gives [3..6], [7]. Returns null if the
   * domains differ or the value lies outside the range. Returns {this} if this node already holds
   * exactly that value, or a node of pre if a one-value RegularPredicate does.
   */
  public AbstractNode[] splitContiguousRegion(SingleValuePredicate pre) {
    if (this.predicate.getContainerDomain() != pre.getContainerDomain())
      return null;

    int value = pre.value;
    
    if (value > this.predicate.getLastElementRepresented() || value < this.predicate.getFirstElementRepresented())
      return null;
    
    if (this.predicate instanceof SingleValuePredicate && ((SingleValuePredicate) this.predicate).value == value)
      return new AbstractNode[] {this};
    
    if (this.predicate.getNumElementsRepresented() == 1)
      return new AbstractNode[] {new AbstractNode(pre, this.conType)};
    
    AbstractNode[] result = null;
    
    if (value == this.predicate.getFirstElementRepresented()) {
      result = new AbstractNode[2];
      result[0] =  new AbstractNode(pre, this.conType);
      
      Predicate newP;
      
      // A two-element range leaves one element after the split, so it becomes a
      // SingleValuePredicate rather than a one-wide RegularPredicate.
      if (this.predicate.getNumElementsRepresented() == 2)
        newP = new SingleValuePredicate(this.predicate.getLastElementRepresented(), this.predicate.getContainerDomain());
      else
        newP = new RegularPredicate(value + 1, this.predicate.getLastElementRepresented(), this.predicate.getContainerDomain());
      
      result[1] =  new AbstractNode(newP, this.conType);
    }
    else if (value == this.predicate.getLastElementRepresented()) {
      result = new AbstractNode[2];

      result[1] = new AbstractNode(pre, this.conType);
      
      Predicate newP;
      
      if (this.predicate.getNumElementsRepresented() == 2)
        newP = new SingleValuePredicate(this.predicate.getFirstElementRepresented(), this.predicate.getContainerDomain());
      else
        newP = new RegularPredicate(this.predicate.getFirstElementRepresented(), value - 1, this.predicate.getContainerDomain());
      
      result[0] =  new AbstractNode(newP, this.conType);
    }
    else {
      result = new AbstractNode[3];
      
      result[1] = new AbstractNode(pre, this.conType);
      //split this
      Predicate left = null;
      Predicate right = null;
      
      // If only one element lies left of the value, a SingleValuePredicate is used, as on the
      // right side below.
      if (this.predicate.getFirstElementRepresented() + 1 == value)
        left = new SingleValuePredicate(this.predicate.getFirstElementRepresented(), this.predicate.getContainerDomain());
      else
        left = new RegularPredicate(this.predicate.getFirstElementRepresented(), value -1, this.predicate.getContainerDomain());
      
      result[0] = new AbstractNode(left, this.conType);
      
      if (value + 1 == this.predicate.getLastElementRepresented())
        right = new SingleValuePredicate(this.predicate.getLastElementRepresented(), this.predicate.getContainerDomain());
      else
        right = new RegularPredicate(value + 1, this.predicate.getLastElementRepresented(), this.predicate.getContainerDomain());
      
      result[2] = new AbstractNode(right, this.conType);
    }

    return result; 
  }

  /**
   * Only the predicates are combined. aNode's container type is neither compared nor kept.
   */
  public void merge(AbstractNode aNode) {    
    this.predicate.merge(aNode.predicate);
  }

  @Override
  public String toString() {
    return "Predicate " + this.predicate + " pointing to container " + this.conType;
  }
}
