/**
 * Building that raises the level of one other entity, chosen by target, in exchange for coins.
 * update recomputes the status array each step from the target's sprite bounds and the cost table;
 * activate, when the stored cost is affordable and canUpgrade agrees, records this building's
 * index in MathUtil.infoEntity and pauses the game; applyUpgrade pays and bumps the target's level
 * or category. updateStatus sets completed once the target passes this building's level, which
 * clears status[5], and serialize writes kind 4, target, level and completed in the order the byte
 * constructor reads them.
 */
public final class Upgrade extends Building {
   /**
    * Rows are indexed by entry 0 of the target's sprite bounds and columns by entry 1, its current
    * step; update reads a column only when the step is not 5 and canUpgrade only below 5, e.g. row
    * 1 at step 2 costs 800.
    */
   private static int[][] upgradeCosts = new int[][]{{200, 300, 400, 500, 600}, {400, 600, 800, 1000, 1200}, {2000, 3000, 4000, 5000, 6000}, {4000, 6000, 8000, 10000, 12000}, {20000, 30000, 40000, 50000, 60000}, {40000, 60000, 80000, 100000, 120000}, {0, 300, 600, 1200, 5000, 0, 0, 0}, {0, 150, 500, 1000, 12000}, {0, 300, 800, 1500, 5000, 0, 0, 0}};
   private byte level;
   private byte completed;
   private int target;
   private GameScreen game;

   public Upgrade(int kind, GameScreen game, int target, int level) {
      this.target = 0;
      this.game = game;
      super.index = kind;
      super.width = 24;
      super.height = 24;
      this.level = (byte)level;
      this.target = target;
      this.completed = 0;
      // Places this building at entries 2 and 3 of the target's bounds; updateStatus then needs
      // game.entities already filled at target.
      int[] bounds = game.getSpriteBounds(this.target);
      super.x = bounds[2];
      super.y = bounds[3];
      this.updateStatus();
      this.initStats();
   }

   public Upgrade(GameScreen game, byte[] data) {
      super(data);
      this.target = 0;
      this.game = game;
      // Skips the kind byte serialize writes first; the next three bytes are target, level and
      // completed.
      super.reader.readUnsignedByte();
      this.target = super.reader.readUnsignedByte();
      this.level = (byte)super.reader.readUnsignedByte();
      this.completed = (byte)super.reader.readUnsignedByte();
      super.reader = null;
      this.initStats();
   }

   private void initStats() {
      // status[0] is fixed at 4 and status[7] holds the target; entries 1 to 6 are filled by
      // update.
      super.status = new int[8];
      super.status[0] = 4;
      super.status[7] = this.target;
   }

   protected final byte[] serialize() {
      // Matches the byte constructor's layout; each value is read back unsigned, so target and
      // level must fit 0 to 255.
      return new byte[]{4, (byte)this.target, this.level, this.completed};
   }

   protected final void activate() {
      // Nothing happens while the target is entity 4 and that trade is active.
      if(this.target != 4 || !((ResourceTrade)this.game.entities[4]).active) {
         // Of the values update sets, only 1, affordable, passes; 0 is unaffordable and 3 is the
         // last step.
         if(super.status[3] != 0 && super.status[3] != 3) {
            if(this.game.coins >= super.status[4]) {
               Upgrade self;
               boolean upgradable = (self = this).canUpgrade();
               // Only in phase -1 is the game paused, with the active item and text lines reset to
               // -1.
               if(upgradable && this.game.phase == -1) {
                  MathUtil.infoEntity = super.index;
                  self.game.activeItem = -1;
                  self.game.textLines = -1;
                  self.game.setPaused(true);
               }

            }
         }
      }
   }

   private boolean canUpgrade() {
      int[] bounds;
      // From step 5 on there is no further cost to look up.
      if((bounds = this.game.getSpriteBounds(this.target))[1] >= 5) {
         return false;
      } else if(upgradeCosts[bounds[0]][bounds[1]] > this.game.coins) {
         return false;
      } else {
         boolean result = false;
         // UnitBuilding compares its category with level - 1, the other kinds compare their level
         // with level; e.g. at level 2 a UnitBuilding at category 1 qualifies but not one at 2,
         // while a ResourceWorker at level 2 does.
         if(this.game.entities[this.target] instanceof UnitBuilding && ((UnitBuilding)this.game.entities[this.target]).category <= this.level - 1) {
            result = true;
         }

         if(this.game.entities[this.target] instanceof ResourceWorker && ((ResourceWorker)this.game.entities[this.target]).level <= this.level) {
            result = true;
         }

         if(this.game.entities[this.target] instanceof UpgradeState && ((UpgradeState)this.game.entities[this.target]).level <= this.level) {
            result = true;
         }

         if(this.game.entities[this.target] instanceof ResourceTrade && ((ResourceTrade)this.game.entities[this.target]).level <= this.level) {
            result = true;
         }

         return result;
      }
   }

   public final void applyUpgrade() {
      // status[4] is only set by update, so before its first call the cost reads as 0.
      if(this.game.coins >= super.status[4]) {
         if(this.game.entities[this.target] instanceof UnitBuilding) {
            if(((UnitBuilding)this.game.entities[this.target]).category <= this.level - 1) {
               // Raising by one also sets the target's animation counter to 90 and deducts the
               // stored cost; a target past the limit is left unpaid and unchanged.
               ++((UnitBuilding)this.game.entities[this.target]).category;
               ((UnitBuilding)this.game.entities[this.target]).animState = 90;
               this.game.coins -= super.status[4];
            }
         } else if(this.game.entities[this.target] instanceof ResourceWorker) {
            if(((ResourceWorker)this.game.entities[this.target]).level <= this.level) {
               ++((ResourceWorker)this.game.entities[this.target]).level;
               ((ResourceWorker)this.game.entities[this.target]).animFrame = 90;
               this.game.coins -= super.status[4];
            }
         } else if(this.game.entities[this.target] instanceof UpgradeState) {
            if(((UpgradeState)this.game.entities[this.target]).level <= this.level) {
               ++((UpgradeState)this.game.entities[this.target]).level;
               ((UpgradeState)this.game.entities[this.target]).animValue = 90;
               this.game.coins -= super.status[4];
            }
         } else if(this.game.entities[this.target] instanceof ResourceTrade) {
            if(((ResourceTrade)this.game.entities[this.target]).level <= this.level) {
               ++((ResourceTrade)this.game.entities[this.target]).level;
               ((ResourceTrade)this.game.entities[this.target]).animValue = 90;
               this.game.coins -= super.status[4];
            }
         }
      }

      // Runs even when nothing was bought, so completed reflects the target's new level right
      // away.
      this.updateStatus();
   }

   private void updateStatus() {
      // Thresholds differ by kind: ResourceWorker, ResourceTrade and UpgradeState complete once
      // their level exceeds this level, UnitBuilding once its category reaches it; e.g. level 2
      // completes at category 2 but at worker level 3. completed is only ever set to 1 here.
      if(this.game.entities[this.target] instanceof ResourceWorker) {
         if(((ResourceWorker)this.game.entities[this.target]).level > this.level) {
            this.completed = 1;
         }
      } else if(this.game.entities[this.target] instanceof UnitBuilding) {
         if(((UnitBuilding)this.game.entities[this.target]).category >= this.level) {
            this.completed = 1;
         }
      } else if(this.game.entities[this.target] instanceof ResourceTrade) {
         if(((ResourceTrade)this.game.entities[this.target]).level > this.level) {
            this.completed = 1;
         }
      } else if(this.game.entities[this.target] instanceof UpgradeState && ((UpgradeState)this.game.entities[this.target]).level > this.level) {
         this.completed = 1;
      }

   }

   protected final void update(int step) {
      int[] bounds;
      // At step 5 status[3] becomes 3 and the other entries keep their earlier values.
      if((bounds = this.game.getSpriteBounds(this.target))[1] == 5) {
         super.status[3] = 3;
      } else {
         super.status[4] = upgradeCosts[bounds[0]][bounds[1]];
         super.status[3] = this.game.coins >= super.status[4]?1:0;
         // At step 0 the point is placed 25 left of and 20 above entries 4 and 5 of the bounds
         // with status[6] 0; later steps use this building's own position with status[6] 1.
         if(bounds[1] == 0) {
            super.status[6] = 0;
            super.status[1] = bounds[4] - 25;
            super.status[2] = bounds[5] - 20;
         } else {
            super.status[6] = 1;
            super.status[1] = super.x;
            super.status[2] = super.y;
         }

         super.status[5] = 1;
         // status[5] drops to 0 while the trade at entity 4 is active or once completed is set.
         if(this.target == 4 && ((ResourceTrade)this.game.entities[4]).active || this.completed == 1) {
            super.status[5] = 0;
         }

      }
   }

   /**
    * Returns the array itself, so callers see later updates.
    */
   protected final int[] getStatus() {
      return super.status;
   }
}
