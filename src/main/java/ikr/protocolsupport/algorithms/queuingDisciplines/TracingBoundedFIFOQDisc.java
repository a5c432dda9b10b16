package ikr.protocolsupport.algorithms.queuingDisciplines;

import ikr.protocolsupport.logging.LineWriter;
import ikr.protocolsupport.logging.Tracing;
import ikr.simlib.algorithms.queuingDisciplines.BoundedFIFOQDisc;
import ikr.simlib.algorithms.queuingDisciplines.QueuingDiscipline;
import ikr.simlib.model.SimNode;
import ikr.simlib.parameters.Parameters;

/**
 * Bounded FIFO Drop-Tail-Queue-Discipline that writes its fill level to a trace file
 * after enqueue, dequeue and drop events, as configured.
 * 
 */
public class TracingBoundedFIFOQDisc extends BoundedFIFOQDisc implements Tracing {

    /** destination */
    protected LineWriter writer = null;

    /** Number of lost units for statistical evaluation */
    protected long lostUnits = 0;
    
    /** Number of lost messages for statistical evaluation */
    protected long lostMessages = 0;
    
    private boolean logEnqueue;
    
    private boolean logDequeue;
    
    private boolean logDrop;

    public TracingBoundedFIFOQDisc(SimNode ownNode, Parameters pars) {
        super(ownNode, pars);
        getLineWriter(pars);
    }

    public TracingBoundedFIFOQDisc(SimNode ownNode, Parameters pars, int size) {
        super(ownNode, size);
        getLineWriter(pars);
    }

    /**
     * Runs after super so simNode is set. The default file name is the node's full name plus
     * ".csv", and the header is written before the flags are read.
     */
    private void getLineWriter(Parameters pars) {
        if (pars != null) {
    		String fileName = pars.getOrUseDefault(simNode, "TraceFile", simNode.getFullName() + ".csv").asString();
    		if (!fileName.equals("<none>")) {
	    		writer = new LineWriter(fileName);
	            writer.writeHeader(getHeader());
    			logEnqueue = pars.getOrUseDefault(simNode, "LogAfterEnqueue", "true").asBoolean();
    			logDequeue = pars.getOrUseDefault(simNode, "LogAfterDequeue", "false").asBoolean();
    			logDrop = pars.getOrUseDefault(simNode, "LogAfterDrop", "true").asBoolean();
    			// The RemoveDuplicateLogLines setting, default true, is handed to the writer
    			// unchanged.
    			writer.setRemoveDuplicates(pars.getOrUseDefault(simNode, "RemoveDuplicateLogLines", "true").asBoolean());
    		} else {
    			logEnqueue = false;
    			logDequeue = false;
    			logDrop = false;
    		}
    	} else {
    		logEnqueue = false;
    		logDequeue = false;
    		logDrop = false;
    	}
	}

    public static TracingBoundedFIFOQDisc createInstance(SimNode ownNode, Parameters pars) {
        return new TracingBoundedFIFOQDisc(ownNode, pars);
    }

    public static TracingBoundedFIFOQDisc createInstance(SimNode ownNode, Parameters pars, Integer size) {
        return new TracingBoundedFIFOQDisc(ownNode, pars, size);
    }

	@Override
    protected void statsUpdateEnqueue(QueuingDiscipline.QueueEntry qe) {
		super.statsUpdateEnqueue(qe);
		if (logEnqueue && writer != null) writer.write(getStatus(0));
	}
	
	@Override
	protected void statsUpdateDequeue(QueuingDiscipline.QueueEntry qe) {
		super.statsUpdateDequeue(qe);
		if (logDequeue && writer != null) writer.write(getStatus(0));
	}
	
	@Override
    protected void statsUpdateLoss(QueuingDiscipline.QueueEntry qe) {
		super.statsUpdateLoss(qe);
		if (logDrop && writer != null) writer.write(getStatus(qe.getMessage().getLength()));
	}
	
	/**
	 * Enqueue and dequeue lines pass 0, so a non-zero second column only appears on loss lines.
	 */
	protected String getStatus(long droppedBytes) {
		return getCurrentNumberOfUnits() + ";" + droppedBytes;
	}

	@Override
	public String getStatus() {
		return getStatus(0);
	}

	@Override
	public String getStatus(String keyword) {
        // Only the "length" keyword is known; any other keyword yields null.
        if (keyword.equals("length"))
            return getCurrentNumberOfUnits() + "";
        else
            return null;
	}

	@Override
	public String getHeader() {
		String hdr = "# " + this.getClass().toString();
		return hdr + "\n# time;queueFill;droppedPacketInBytes    (size=" + this.getMaxSizeInUnits() + ")";
	}

	@Override
	public void setLineWriter(LineWriter writer) {
		this.writer = writer;
	}

}
