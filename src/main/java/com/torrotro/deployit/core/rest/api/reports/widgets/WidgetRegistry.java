/*
 * Maps each dashboard widget type name to a factory that builds the matching widget over a given
 * task archive. Each constant overrides getWidget to call that widget's getInstance, and
 * getWidgetType returns the name string passed to the constant's constructor.
 */
package com.torrotro.deployit.core.rest.api.reports.widgets;

import com.torrotro.deployit.task.TaskArchive;

public enum WidgetRegistry {

    DEPLOYMENTSUCCESS("deploymentSuccess") {
        public final Widget getWidget(TaskArchive taskArchive) {
            return DeploymentsPercentageWidgetData.getInstance(taskArchive);
        }
    },
    DEPLOYMENTDURATION("deploymentDuration") {
        public final Widget getWidget(TaskArchive taskArchive) {
            return DeploymentsDurationFrequencyWidget.getInstance(taskArchive);
        }
    },
    DEPLOYMENTTREND("deploymentTrend") {
        public Widget getWidget(TaskArchive taskArchive) {
            return DeploymentTrendsWidget.getInstance(taskArchive);
        }
    },
    DEPLOYMENTTRENDPERCENTILE("deploymentTrendPercentile") {
        public Widget getWidget(TaskArchive taskArchive) {
            return DeploymentTrendsPercentileWidget.getInstance(taskArchive);
        }
    },
    TOP5SUCCESSFULDEPLOYMENTS("top5SuccessfulDeployments") {
        public Widget getWidget(TaskArchive taskArchive) {
            return Top5SuccessfulDeployments.getInstance(taskArchive);
        }
    },
    TOP5RETRIEDDEPLOYMENTS("top5RetriedDeployments") {
        public Widget getWidget(TaskArchive taskArchive) {
            return Top5RetriedDeployments.getInstance(taskArchive);
        }
    },
    TOP5LONGESTRUNNINGDEPLOYMENTS("top5LongestRunningDeployments") {
        public Widget getWidget(TaskArchive taskArchive) {
            return Top5LongestRunningDeployments.getInstance(taskArchive);
        }
    };

    /**
     * Type name of the widget, e.g. top5RetriedDeployments for TOP5RETRIEDDEPLOYMENTS; it is set
     * once by the constructor.
     */
    private String widgetName;

    private WidgetRegistry(String widgetName) {
        this.widgetName = widgetName;
    }


    public final String getWidgetType() {
        return widgetName;
    }

    /**
     * For the three Top5 constants, each call builds a new widget bound to the given archive.
     */
    public abstract Widget getWidget(TaskArchive taskArchive);
}
