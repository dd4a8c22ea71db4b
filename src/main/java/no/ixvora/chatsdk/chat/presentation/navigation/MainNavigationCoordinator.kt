package no.ixvora.chatsdk.chat.presentation.navigation

import androidx.navigation.NavHostController
import no.ixvora.chatsdk.chat.sdk.data.entity.Format

/**
 * Navigation coordinator for the chat screens.
 * Provides view-controller style navigation functions for use throughout the app.
 */
object MainNavigationCoordinator {
    
    /**
     * Null until initialize() runs. While it is null, every navigation call does nothing and
     * popCurrentViewController returns false.
     */
    private var _navController: NavHostController? = null

    // Updated by the destination listener registered in initialize()
    private var currentRoute: String? = null
    
    /** The current NavHostController instance */
    val navController: NavHostController?
        get() = _navController

    /** Route of the destination currently shown */
    val currentViewController: String?
        get() = currentRoute
    
    /**
     * Initialize the coordinator with a NavHostController
     * and start tracking the current destination route
     */
    fun initialize(navController: NavHostController) {
        _navController = navController
        // currentRoute stays null until the first destination change. isCurrentRoute and isAtRoot
        // read this cached value, not the controller.
        navController.addOnDestinationChangedListener { _, destination, _ ->
            currentRoute = destination.route
        }
    }
    
    /**
     * Push a new view controller onto the navigation stack
     */
    fun pushViewController(
        route: String,
        animated: Boolean = true,
        removePreviousVCs: Boolean = false
    ) {
        // Copied to a local so the null check smart-casts and the same instance is used
        // throughout.
        val navController = _navController
        if (navController != null) {
            if (removePreviousVCs) {
                // Clear back stack and navigate to new screen
                navController.navigate(route) {
                    // Clear entire backstack 
                    popUpTo(navController.graph.startDestinationId) {
                        inclusive = true
                    }
                    launchSingleTop = true
                }
            } else {
                // Normal navigation - just push to stack
                navController.navigate(route) {
                    // launchSingleTop avoids stacking a second copy of a route that is already on
                    // top. restoreState brings back state saved when that route was popped with
                    // saveState.
                    launchSingleTop = true
                    restoreState = true
                }
            }
        }
    }
    
    /**
     * Push settings view controller onto the navigation stack
     * using the route of Settings Screen from NavigationItem
     */
    fun pushSettingsViewController(animated: Boolean = true) {
        pushViewController(
            route = NavigationItem.SettingsScreen.route,
            animated = animated,
            removePreviousVCs = false
        )
    }
    
    /**
     * Push language view controller onto the navigation stack
     * Similar to pushSettingsViewController but navigates to the LanguageScreen
     */
    fun pushLanguageViewController(animated: Boolean = true) {
        pushViewController(
            route = NavigationItem.LanguageScreen.route,
            animated = animated,
            removePreviousVCs = false
        )
    }
    
    /**
     * Push download preview screen with URL and format parameters
     */
    fun pushDownloadPreviewViewController(
        url: String,
        format: Format,
        animated: Boolean = true
    ) {
        // The enum constant's name fills the {format} segment.
        val route = NavigationItem.DownloadPreview.createRoute(url, format.name)
        pushViewController(
            route = route,
            animated = animated,
            removePreviousVCs = false
        )
    }
    
    /**
     * Push image details screen with URL parameter
     * @param imageUrl The image URL to display in full screen
     */
    fun pushImageDetailsViewController(
        imageUrl: String,
        animated: Boolean = true
    ) {
        val route = NavigationItem.ImageDetails.createRoute(imageUrl)
        pushViewController(
            route = route,
            animated = animated,
            removePreviousVCs = false
        )
    }
    
    /**
     * Pop the current view controller off the navigation stack
     */
    fun popCurrentViewController(animated: Boolean = true): Boolean {
        val navController = _navController
        return if (navController != null) {
            // Returns false when there was nothing to pop.
            navController.popBackStack()
        } else {
            false
        }
    }
    
    /**
     * Pop to root view controller (main screen)
     */
    fun popToRootViewController(animated: Boolean = true) {
        val navController = _navController
        if (navController != null) {
            // Keeps Conversation and pops everything above it. If Conversation is not on the back
            // stack, nothing is popped.
            navController.popBackStack(
                route = NavigationItem.Conversation.route,
                inclusive = false
            )
        }
    }
    
    /**
     * Present a view controller (for Android, this is a navigation to a new screen)
     */
    fun present(
        route: String,
        fullScreen: Boolean = false,
        animated: Boolean = true
    ) {
        // In Compose, presenting is the same as a normal push
        pushViewController(route, animated = animated)
    }
    
    /**
     * Check if we can pop back to previous screen
     */
    fun canPopBack(): Boolean {
        val navController = _navController
        // True only when some entry sits below the current one.
        return navController?.let {
            it.previousBackStackEntry != null
        } ?: false
    }
    
    /**
     * Get the previous back stack entry (if available)
     */
    fun getPreviousDestination(): String? {
        val navController = _navController
        return navController?.previousBackStackEntry?.destination?.route
    }
    
    /**
     * Check if currently on specific route
     */
    fun isCurrentRoute(route: String): Boolean {
        return currentRoute == route
    }
    
    /**
     * Check if we're currently at the root conversation screen
     */
    fun isAtRoot(): Boolean {
        return currentRoute == NavigationItem.Conversation.route
    }
}
