/*
 * A plain holder of public fields for one task level step: its step and title, a file path and
 * video ids, the paper, the user's scores, time, counts and ranks, and a status.
 */
package com.solvito.tiku.info;

import java.util.ArrayList;

public class GWTRenWuInfo {
    public int TaskId;
    public int TaskLevelType;
    public int Step;
    public String LevelFilePath;
    public ArrayList<String> VideoCCIDs;
    public int PaperId;
    public int UserExamPaperId;
    public double PaperScore;
    public double UserScore;
    public double UserPredictScore;
    public int UserElapsedTime;
    public int UserAnswerCount;
    public int UserRightCount;
    public int RightRate;
    public int IsShowWechatLock;
    public int JoinTaskDays;
    public int RankingTotalNo;
    public int UserRankingNo;
    public int Status;
    public String StepTitle;
}
