/*
 * Coil image request listener that writes verbose log lines when a load starts, fails or succeeds.
 * On failure it also prints the stack trace. Cancellation is ignored.
 */
package no.ixvora.chatsdk.chat.presentation.chat.components.ui

import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult

import no.ixvora.chatsdk.chat.core.LogLevelEnum
import no.ixvora.chatsdk.chat.core.Logger

/**
 * These three URLs are logged exactly as given and are not read from request.data. Each callback
 * reports whatever string the caller passed for that event.
 */
internal class ImageLoadLogger(
  private val startUrl: String,
  private val errorUrl: String,
  private val successUrl: String
) : ImageRequest.Listener {
  override fun onStart(request: ImageRequest) {
    Logger.log(LogLevelEnum.VERBOSE, "UIHorizontalList", "image loading started for: " + startUrl)
  }

  override fun onCancel(request: ImageRequest) {}

  /**
   * The error message and the throwable are logged through Logger. The stack trace goes to
   * standard error, outside Logger.
   */
  override fun onError(request: ImageRequest, result: ErrorResult) {
    Logger.log(LogLevelEnum.VERBOSE, "UIHorizontalList", "image failed to load: " + errorUrl)
    Logger.log(
      LogLevelEnum.VERBOSE,
      "UIHorizontalList",
      "error details: " + result.throwable.message
    )
    Logger.log(
      LogLevelEnum.VERBOSE,
      "UIHorizontalList",
      "error throwable: " + result.throwable.toString()
    )
    result.throwable.printStackTrace()
  }

  override fun onSuccess(request: ImageRequest, result: SuccessResult) {
    Logger.log(
      LogLevelEnum.VERBOSE,
      "UIHorizontalList",
      "image loaded successfully: " + successUrl
    )
    Logger.log(LogLevelEnum.VERBOSE, "UIHorizontalList", "success result: " + result.drawable)
  }
}
