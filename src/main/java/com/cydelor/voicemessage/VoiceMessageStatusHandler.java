/*
 * Callback contract through which an implementer receives voice-message progress, a focus state
 * and an apply state.
 */
package com.cydelor.voicemessage;

public interface VoiceMessageStatusHandler  {
  void vmStatushandler(boolean isVMInProgress, int focusState, int vmApplyState);
}
