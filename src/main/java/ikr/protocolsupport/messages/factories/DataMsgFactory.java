/*
 * Abstract message factory whose create method must return a DataMessage; the constructor takes a
 * node and parameters but keeps neither.
 */
package ikr.protocolsupport.messages.factories;

import ikr.protocolsupport.messages.DataMessage;
import ikr.simlib.messages.factories.MessageFactory;
import ikr.simlib.model.SimNode;
import ikr.simlib.parameters.Parameters;

public abstract class DataMsgFactory extends MessageFactory {

  public DataMsgFactory(SimNode ownNode, Parameters pars) {
  }

  @Override
  public abstract DataMessage create();

}
