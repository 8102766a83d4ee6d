/*
 * Passes each event to every registered state object in the order added; each state checks the
 * event with isEventValid, then runs the handler registered for its current int state. Subclasses
 * register states with addState. Nothing here advances curState; a handler must call setState to
 * move the state.
 */
package com.melvabex.bthandmic.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BtHandMicFsm
{
	private Logger logger = Logger.getLogger(BtHandMicFsm.class);
	public abstract class BtHandMicState
	{
		public abstract class BtHandMicEventHandler
		{
			public abstract void onEvent(Object object);
		}

		private String stateName = BtHandMicState.class.getName();
		/**
		 * Starts at 0, so the handler registered for 0 runs until setState changes it.
		 */
		private int curState = 0;
		private HashMap<Integer, BtHandMicEventHandler> handlerMap = new HashMap<Integer, BtHandMicEventHandler>();

		protected abstract boolean isEventValid(Object event);

		public BtHandMicState(String stateName)
		{
			this.stateName = stateName;
		}

		public void addEventHandler(int state,
				BtHandMicEventHandler handler)
		{
			// A second handler for the same state replaces the first.
			handlerMap.put(state, handler);
		}

		BtHandMicEventHandler getEventHandler(int state)
		{
			return handlerMap.get(state);
		}

		/**
		 * An invalid event or a state with no handler only logs a warning.
		 */
		public final void onEvent(Object event)
		{
			if (isEventValid(event) == true)
			{
				BtHandMicEventHandler handler = getEventHandler(curState);
				if (handler != null)
				{
					handler.onEvent(event);
				} else
				{
					logger.w("onEvent state " + curState + " invalid");
				}
			} else
			{
				logger.w("onEvent event is invalid");
			}
		}

		public void setState(int state)
		{
			curState = state;
		}

		public int getState()
		{
			return curState;
		}

		public String getStateName()
		{
			return stateName;
		}
	}

	private List<BtHandMicState> stateList = new ArrayList<BtHandMicState>();

	protected void addState(BtHandMicState state)
	{
		stateList.add(state);
	}

	protected List<BtHandMicState> getStateList()
	{
		return stateList;
	}

	/**
	 * Every state receives the event, even after an earlier one has handled it.
	 */
	public void onEvent(Object event)
	{
		for (BtHandMicState state : stateList)
		{
			state.onEvent(event);
		}
	}

}
